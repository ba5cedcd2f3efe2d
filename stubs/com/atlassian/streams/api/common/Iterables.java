/* Stand-in for the host API (activity streams iterable helpers): only what the plug-in calls. */
package com.atlassian.streams.api.common;

import java.util.Iterator;

/** Helpers for iterables. */
public final class Iterables {
    private Iterables() {
    }

    /** @return the first element, or none when there is none (or it is null) */
    public static <T> Option<T> first(Iterable<? extends T> iterable) {
        Iterator<? extends T> it = iterable.iterator();
        return it.hasNext() ? Option.<T>option(it.next()) : Option.<T>none();
    }
}
