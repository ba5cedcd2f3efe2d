/*
 * Maps GitPluginException to an error response through ExceptionMapperHelper, using the
 * exception's status and advice.
 */
package com.alnodex.jira.git.rest.exceptionmappers;

import com.atlassian.jira.util.I18nHelper;
import com.alnodex.jira.git.exceptions.GitPluginException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class GitPluginExceptionMapper implements ExceptionMapper<GitPluginException> {

    private final I18nHelper i18nHelper;

    public GitPluginExceptionMapper(I18nHelper i18nHelper)
    {
        this.i18nHelper = i18nHelper;
    }

    public Response toResponse(GitPluginException ex) {
        // Passing true logs each such exception for administrators.
        return ExceptionMapperHelper.toResponse(i18nHelper, ex, true);
    }
}
