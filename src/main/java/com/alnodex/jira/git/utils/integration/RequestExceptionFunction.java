/*
 * Adapts ThrowingFunction to functions that fail with a RequestException.
 */
package com.alnodex.jira.git.utils.integration;

import com.alnodex.jira.git.services.integration.RequestException;

public interface RequestExceptionFunction<T, R> extends ThrowingFunction<T, R, RequestException>
{
}
