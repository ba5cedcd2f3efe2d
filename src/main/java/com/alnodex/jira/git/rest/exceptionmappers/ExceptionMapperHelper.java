/*
 * Turns exceptions into JSON error responses for the mappers in this package, building a
 * DefaultRestResponse from a title and a message and logging through LoggerHolder when required.
 */
package com.alnodex.jira.git.rest.exceptionmappers;

import com.atlassian.jira.util.I18nHelper;
import com.alnodex.jira.git.exceptions.GitPluginException;
import com.alnodex.jira.git.rest.DefaultRestResponse;

import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

final class ExceptionMapperHelper {
    /**
     * Message key used when a plugin exception carries no advice.
     */
    public static final String ANY_NOT_NULL_ADVICE = "git.error.operation";

    private ExceptionMapperHelper() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * The title is the exception message. The message is the advice when it is non-empty, and
     * otherwise the text for ANY_NOT_NULL_ADVICE. The status comes from the exception, and the
     * error is logged only when logError is set.
     */
    public static Response toResponse(I18nHelper i18nHelper, GitPluginException ex, boolean logError) {
        final String title = ex.getMessage();

        final String message;
        if (!StringUtils.isEmpty(ex.getAdvice())) {
            message = ex.getAdvice();
        } else {
            message = i18nHelper.getText(ANY_NOT_NULL_ADVICE);
        }

        DefaultRestResponse response = new DefaultRestResponse(ex, title, message);

        if (logError) {
            LoggerHolder.logErrorForAdmin(ex);
        }
        return Response.status(ex.getStatus()).entity(response).build();
    }

    /**
     * For other throwables the title is a fixed server-error text, and the message is the
     * exception message or, when that is empty, a default advice. The error is always logged, and
     * the status is the one the caller passes.
     */
    public static Response toResponse(I18nHelper i18nHelper, Throwable ex, int status) {
        final String title = i18nHelper.getText("bbb.gp.gitviewer.server-error.title");

        final String message;
        if (!StringUtils.isEmpty(ex.getMessage())) {
            message = ex.getMessage();
        } else {
            message = i18nHelper.getText("bbb.gp.gitviewer.server-error.default-advice");
        }

        DefaultRestResponse response = new DefaultRestResponse(ex, title, message);

        LoggerHolder.logErrorForAdmin(ex);

        return Response.status(status).entity(response).build();
    }
}
