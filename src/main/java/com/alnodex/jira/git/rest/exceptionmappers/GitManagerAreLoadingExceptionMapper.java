/*
 * Maps GitManagersAreNotLoadedException to an error response through ExceptionMapperHelper, using
 * the exception's own status and advice.
 */
package com.alnodex.jira.git.rest.exceptionmappers;

import com.atlassian.jira.util.I18nHelper;
import com.alnodex.jira.git.exceptions.GitManagersAreNotLoadedException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class GitManagerAreLoadingExceptionMapper implements ExceptionMapper<GitManagersAreNotLoadedException> {

    private final I18nHelper i18nHelper;

    public GitManagerAreLoadingExceptionMapper(I18nHelper i18nHelper)
    {
        this.i18nHelper = i18nHelper;
    }

    public Response toResponse(GitManagersAreNotLoadedException ex) {
        // logError is false, so this condition is answered without writing to the error log.
        return ExceptionMapperHelper.toResponse(i18nHelper, ex, false);
    }
}
