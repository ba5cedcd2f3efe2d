/*
 * Variant of InvalidRootException whose message equals its advice: the explicit message if one was
 * given, otherwise the generic advice with the root.
 */
package com.alnodex.jira.git.exceptions.repository;

public class InvalidRootException2 extends InvalidRootException {

    public InvalidRootException2(String root, String message) {
        super(root, message);
    }

    @Override
    public String getMessage() {
        return super.getAdvice();
    }

}
