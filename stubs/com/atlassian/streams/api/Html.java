/* Stand-in for the host API (HTML text): only what the plug-in calls. */
package com.atlassian.streams.api;

import java.util.Objects;

/** Text that is already HTML. */
public final class Html {
    private final String value;

    public Html(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Html && Objects.equals(value, ((Html) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    /** @return the HTML text */
    @Override
    public String toString() {
        return value;
    }
}
