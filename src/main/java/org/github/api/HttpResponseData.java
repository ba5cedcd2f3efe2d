/*
 * Holds a response body together with its next-page link and ETag, as three read-only values set
 * once in the constructor.
 */
package org.github.api;

public class HttpResponseData {
    private final String body;
    private final String nextLink;
    private final String eTag;

    public HttpResponseData(String body, String nextLink, String eTag) {
        this.body = body;
        this.nextLink = nextLink;
        this.eTag = eTag;
    }

    public String getBody() {
        return body;
    }

    public String getNextLink() {
        return nextLink;
    }

    public String getETag() {
        return eTag;
    }
}
