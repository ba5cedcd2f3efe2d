/* Stand-in for the host API (activity streams optional value): only what the plug-in calls. */
package com.atlassian.streams.api.common;

import com.google.common.base.Function;

import java.util.NoSuchElementException;
import java.util.Objects;

/** A value that may be absent. */
public final class Option<T> {
    private static final Option<Object> NONE = new Option<>(null);

    private final T value;

    private Option(T value) {
        this.value = value;
    }

    /** @return an Option holding the value, or none when it is null */
    public static <T> Option<T> option(T value) {
        return value == null ? Option.<T>none() : new Option<>(value);
    }

    @SuppressWarnings("unchecked")
    public static <T> Option<T> none() {
        return (Option<T>) NONE;
    }

    public boolean isDefined() {
        return value != null;
    }

    public T get() {
        if (value == null) {
            throw new NoSuchElementException("none");
        }
        return value;
    }

    public T getOrElse(T other) {
        return value != null ? value : other;
    }

    public <B> Option<B> map(Function<? super T, ? extends B> f) {
        return value != null ? Option.<B>option(f.apply(value)) : Option.<B>none();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Option && Objects.equals(value, ((Option<?>) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return value != null ? "some(" + value + ")" : "none()";
    }
}
