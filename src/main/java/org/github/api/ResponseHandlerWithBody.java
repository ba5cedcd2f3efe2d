package org.github.api;

import java.io.IOException;

/**
 * The generic server response handler ot transformation of data.
 */
public interface ResponseHandlerWithBody<T> {

    /**
     * Handles server response.
     *
     * @param responseBody the server response to transform
     * @return transformed data
     */
    T handle(String responseBody, String eTag) throws IOException;
}
