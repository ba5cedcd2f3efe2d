/*
 * Exception for a tags filter pattern that was rejected. getAdvice is overridden to format the
 * pattern into the advice text, and the message is the generic update-repository error title.
 */
package com.alnodex.jira.git.exceptions.repository;

import com.alnodex.jira.git.exceptions.GitPluginException;

import javax.annotation.Nonnull;

public class InvalidTagsFilterPatternException extends GitPluginException {

    private final String tagsFilter;

    public InvalidTagsFilterPatternException(String tagsFilter) {
        this.tagsFilter = tagsFilter;
    }

    @Override
    public String getMessage() {
        return getText("git.update-repository.error.title");
    }

    @Nonnull
    @Override
    public String getAdvice() {
        return getText("git.import.error.invalid.tags.filter.wrong-pattern", tagsFilter);
    }

}
