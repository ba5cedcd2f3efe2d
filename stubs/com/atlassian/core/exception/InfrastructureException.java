/* Stand-in for the host API (infrastructure failure): only what the plug-in calls. */
package com.atlassian.core.exception;

/** An unexpected failure of the underlying system. */
public class InfrastructureException extends RuntimeException {
    public InfrastructureException(Throwable cause) {
        super(cause);
    }
}
