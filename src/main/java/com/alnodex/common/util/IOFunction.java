/*
 * Narrows ThrowingFunction to functions whose checked failure is an IOException.
 */
package com.alnodex.common.util;

import java.io.IOException;

public interface IOFunction<T, R> extends ThrowingFunction<T, R, IOException> {
}
