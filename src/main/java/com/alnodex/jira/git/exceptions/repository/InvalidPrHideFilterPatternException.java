/*
 * Exception for a pull request hide filter pattern that was rejected. It overrides getAdvice
 * directly instead of getAdviceKey, so the advice text can include the pattern.
 */
package com.alnodex.jira.git.exceptions.repository;

import com.alnodex.jira.git.exceptions.GitPluginException;

import javax.annotation.Nonnull;

public class InvalidPrHideFilterPatternException extends GitPluginException {

    private final String prHideFilter;

    public InvalidPrHideFilterPatternException(String prHideFilter) {
        this.prHideFilter = prHideFilter;
    }

    @Override
    public String getMessage() {
        return getText("git.update-repository.error.title");
    }

    @Nonnull
    @Override
    public String getAdvice() {
        // The pattern is placed into the text as given, without HTML escaping.
        return getText("git.import.error.invalid.pullrequest.filter.wrong-pattern", prHideFilter);
    }

}
