/*
 * Exception for a repository with no project mapping. The message names the repository by its
 * display name, and the advice key is fixed.
 */
package com.alnodex.jira.git.exceptions.repository;

import com.alnodex.jira.git.exceptions.GitPluginException;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringEscapeUtils;

public class EmptyProjectMappingException extends GitPluginException {

    private final String displayName;

    public EmptyProjectMappingException(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getMessage() {
        // The display name is HTML-escaped first, so markup characters in it show as plain text
        // rather than being read as markup.
        return getText("git.error.empty.project.mapping", StringEscapeUtils.escapeHtml(displayName));
    }

    @Nonnull
    @Override
    protected String getAdviceKey() {
        return "git.error.empty.project.mapping.advice";
    }

}
