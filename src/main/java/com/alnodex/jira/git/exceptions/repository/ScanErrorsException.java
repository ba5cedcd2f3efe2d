/*
 * Exception carrying already-combined scan error text. getAdvice returns that text unchanged, with
 * no key lookup or escaping, and getMessage is not overridden here.
 */
package com.alnodex.jira.git.exceptions.repository;

import com.alnodex.jira.git.exceptions.GitPluginException;

import javax.annotation.Nonnull;

public class ScanErrorsException extends GitPluginException {

    private final String allErrors;

    public ScanErrorsException(String allErrors) {
        this.allErrors = allErrors;
    }

    @Nonnull
    @Override
    public String getAdvice() {
        return allErrors;
    }

}
