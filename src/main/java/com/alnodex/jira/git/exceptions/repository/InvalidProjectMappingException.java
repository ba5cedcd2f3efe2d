/*
 * Exception listing project ids that failed a mapping check. The message is the generic
 * update-repository error title, and the advice lists every id.
 */
package com.alnodex.jira.git.exceptions.repository;

import com.alnodex.jira.git.exceptions.GitPluginException;

import java.util.Collection;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;

public class InvalidProjectMappingException extends GitPluginException {

    private final Collection<Long> ids;

    public InvalidProjectMappingException(Collection<Long> ids) {
        this.ids = ids;
    }

    @Override
    public String getMessage() {
        return getText("git.update-repository.error.title");
    }

    @Nonnull
    @Override
    public String getAdvice() {
        // Ids are joined with a comma and a space, so [10, 11] becomes "10, 11". An empty
        // collection gives an empty string.
        return getText("git.import.error.invalid.project.ids", StringUtils.join(ids, ", "));
    }

}
