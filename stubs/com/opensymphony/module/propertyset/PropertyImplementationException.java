/* Stand-in for the host API (property store failure): only what the plug-in calls. */
package com.opensymphony.module.propertyset;

public class PropertyImplementationException extends RuntimeException {
    public PropertyImplementationException(String message) {
        super(message);
    }

    public PropertyImplementationException(String message, Throwable cause) {
        super(message, cause);
    }
}
