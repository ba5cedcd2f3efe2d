/*
 * Catch-all mapper for any Throwable, used by JAX-RS when no mapper for a closer type exists. It
 * answers with 500 through ExceptionMapperHelper, which always logs the error.
 */
package com.alnodex.jira.git.rest.exceptionmappers;

import com.atlassian.jira.util.I18nHelper;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class RootExceptionMapper implements ExceptionMapper<Throwable> {

    private final I18nHelper i18nHelper;

    public RootExceptionMapper(I18nHelper i18nHelper)
    {
        this.i18nHelper = i18nHelper;
    }

    public Response toResponse(Throwable ex) {
        return ExceptionMapperHelper.toResponse(i18nHelper, ex, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
    }
}
