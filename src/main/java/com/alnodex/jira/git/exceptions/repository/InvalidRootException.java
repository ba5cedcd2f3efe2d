/*
 * Exception for an invalid path. The message is a fixed localized text. The advice is either a
 * caller-supplied message or generic advice formatted with the root.
 */
package com.alnodex.jira.git.exceptions.repository;

import com.alnodex.jira.git.exceptions.GitPluginException;

import javax.annotation.Nonnull;

public class InvalidRootException extends GitPluginException {

    private final String root;

    private final String message;

    /**
     * Either argument may be null. A null message selects the generic advice, and root is used
     * only in that case.
     */
    public InvalidRootException(String root, String message) {
        this.message = message;
        this.root = root;
    }

    @Override
    public String getMessage() {
        return getText("git.errors.path.is.invalid");
    }

    @Nonnull
    @Override
    public String getAdvice() {
        // an explicit message takes precedence over the generic advice text
        return null == message ? getText("git.errors.path.is.invalid.advice", root) : message;
    }

}
