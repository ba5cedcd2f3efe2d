/*
 * Unchecked exception that carries only a message text, with no cause.
 */
package com.alnodex.common.util;

public class JmespathTransformationException extends RuntimeException {
    public JmespathTransformationException(String message) {
        super(message);
    }
}
