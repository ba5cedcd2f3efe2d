/* Stand-in for the host API (activity streams non-empty list): only what the plug-in calls. */
package com.atlassian.streams.api.common;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** A list that cannot be changed and holds at least one element. */
public final class ImmutableNonEmptyList<E> extends AbstractList<E> {
    private final List<E> items;

    private ImmutableNonEmptyList(List<E> items) {
        this.items = Collections.unmodifiableList(items);
    }

    @SafeVarargs
    public static <E> ImmutableNonEmptyList<E> of(E first, E... rest) {
        List<E> items = new ArrayList<>(1 + rest.length);
        items.add(Objects.requireNonNull(first, "first"));
        items.addAll(Arrays.asList(rest));
        return new ImmutableNonEmptyList<>(items);
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }
}
