/*
 * Turns a GitPluginException into a JAX-RS response whose HTTP status comes from the exception,
 * with its message as title and its advice as body text, optionally logging it first.
 */
package com.alnodex.jira.git.rest.exceptionmappers;

import com.atlassian.jira.util.I18nHelper;
import com.alnodex.jira.git.exceptions.GitPluginException;
import com.alnodex.jira.git.rest.DefaultRestResponse;

import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

public class GitPluginExceptionMapperHelper {

  public final static String ANY_NOT_NULL_ADVICE = "git.error.operation";

  private GitPluginExceptionMapperHelper() {
  }

  public static Response toResponse(I18nHelper i18nHelper, GitPluginException ex, boolean logError) {
    final String title = ex.getMessage();
    // A null or empty advice falls back to the localized generic operation-error text.
    final String message = !StringUtils.isEmpty(ex.getAdvice()) ? ex.getAdvice() : i18nHelper.getText(ANY_NOT_NULL_ADVICE);
    final DefaultRestResponse response = new DefaultRestResponse(ex, title, message);
    if (logError) {
      // Logging happens before the response is built.
      LoggerHolder.logErrorForAdmin(ex);
    }
    return Response.status(ex.getStatus()).entity(response).build();
  }

}
