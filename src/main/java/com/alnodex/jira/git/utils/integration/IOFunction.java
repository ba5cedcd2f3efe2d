package com.alnodex.jira.git.utils.integration;

import java.io.IOException;

/**
 * Function taking a value of {@code T} type and calculating a value of {@code R}
 * throwing an {@link IOException} when any error occurs.
 * <i>Functional interface, suitable for lambdas.</i>
 */
public interface IOFunction<T, R> extends ThrowingFunction<T,R,IOException>
{
}
