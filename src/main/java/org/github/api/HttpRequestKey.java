/*
 * Pairs a request URL with an optional auth header value, so that requests can be matched on both
 * in hash-based lookups.
 */
package org.github.api;

import java.util.Objects;

import javax.annotation.Nonnull;

public class HttpRequestKey {
    @Nonnull
    private final String url;
    private final String authHeader;

    public HttpRequestKey(@Nonnull String url, String authHeader) {
        this.url = url;
        this.authHeader = authHeader;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HttpRequestKey that = (HttpRequestKey) o;
        // url is compared directly because it is declared non-null; authHeader may be null, and
        // two null headers count as equal.
        return url.equals(that.url)
                && Objects.equals(authHeader, that.authHeader)
                ;
    }

    @Override
    public int hashCode() {
        return Objects.hash(url, authHeader);
    }
}
