/*
 * A function from T to R whose one method may throw the checked exception E.
 */
package com.alnodex.common.util;

public interface ThrowingFunction<T, R, E extends Exception> {
    R accept(T input) throws E;
}
