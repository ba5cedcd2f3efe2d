/*
 * Maps WebApplicationException while keeping the status of the response it carries.
 */
package com.alnodex.jira.git.rest.exceptionmappers;

import com.atlassian.jira.util.I18nHelper;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class WebAppExceptionMapper implements ExceptionMapper<WebApplicationException> {

    private final I18nHelper i18nHelper;

    public WebAppExceptionMapper(I18nHelper i18nHelper)
    {
        this.i18nHelper = i18nHelper;
    }

    public Response toResponse(WebApplicationException ex) {
        int status = ex.getResponse().getStatus();

        Object entity = ex.getResponse().getEntity();
        // A response that already has an entity is returned with that status and entity and is not
        // logged. An empty one gets a standard error body from ExceptionMapperHelper and is
        // logged.
        if (entity == null) {
            return ExceptionMapperHelper.toResponse(i18nHelper, ex, status);

        }

        return Response.status(status).entity(entity).build();
    }
}
