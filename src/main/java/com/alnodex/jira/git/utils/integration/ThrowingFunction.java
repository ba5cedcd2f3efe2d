/*
 * Single-method function whose accept may throw a checked exception of type E.
 */
package com.alnodex.jira.git.utils.integration;

public interface ThrowingFunction<T, R, E extends Exception>
{
    R accept(T t) throws E;
}
