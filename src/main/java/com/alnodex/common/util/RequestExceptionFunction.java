/*
 * Narrows ThrowingFunction to functions whose checked failure is a RequestException.
 */
package com.alnodex.common.util;

import com.alnodex.common.indexer.sources.clients.RequestException;

public interface RequestExceptionFunction<T, R> extends ThrowingFunction<T, R, RequestException> {
}
