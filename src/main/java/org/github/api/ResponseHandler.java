package org.github.api;

import java.io.IOException;

import org.apache.http.HttpResponse;

/**
 * The generic server response handler ot transformation of data
 */
public interface ResponseHandler<T> {

    /**
     * Handles server response
     *
     * @param response the server response to get body and headers from
     * @return transformed data
     */
    T handle(HttpResponse response) throws IOException;
}
