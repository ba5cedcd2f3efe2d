/* Stand-in for the host API (property read as the wrong type): only what the plug-in calls. */
package com.opensymphony.module.propertyset;

public class InvalidPropertyTypeException extends RuntimeException {
    public InvalidPropertyTypeException(String message) {
        super(message);
    }
}
