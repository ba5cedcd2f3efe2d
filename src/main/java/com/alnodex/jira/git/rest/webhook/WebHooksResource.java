/*
 * Serves a REST endpoint under /webhook that reads and changes the single REINDEX web hook, open
 * only to users with admin access. GET fetches the hook from WebHooksManager and returns its
 * settings, or a message when none exists. POST runs validate on the submitted WebHookInfo and
 * then either enables the hook with the submitted settings or disables it. Both methods check
 * access first, so a denial escapes as AccessDeniedException, while any later failure is logged
 * and turned into an OperationException with a fixed message.
 */
package com.alnodex.jira.git.rest.webhook;

import com.atlassian.jira.util.I18nHelper;
import com.alnodex.jira.git.action.NumberValidationUtil;
import com.alnodex.jira.git.ao.model.WebHookEntry;
import com.alnodex.jira.git.exceptions.AccessDeniedException;
import com.alnodex.jira.git.exceptions.operations.OperationException;
import com.alnodex.jira.git.rest.BaseDefaultRestResponse;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.webhook.WebHook;
import com.alnodex.jira.git.services.webhook.WebHooksManager;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.HashSet;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.alnodex.jira.git.action.NumberValidationUtil.isInRange;
import static com.alnodex.jira.git.ao.model.WebHookEntry.Type.REINDEX;
import static java.lang.Boolean.TRUE;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

/**
 * The webhooks resource.
 */
@Path("/webhook")
@Produces(APPLICATION_JSON)
@Consumes(APPLICATION_JSON)
public class WebHooksResource {

    /**
     * Upper bound for the secret's length, used both in the range check and as the limit shown in
     * the error message.
     */
    private static final int MAX_SECRET_LENGTH = 255;
    private final WebHooksManager manager;
    private final GitPluginPermissionManager gitPluginPermissionManager;
    private final I18nHelper i18nHelper;

    private static final Logger log = LoggerFactory.getLogger(WebHooksResource.class.getName());

    public WebHooksResource(WebHooksManager manager,
                            GitPluginPermissionManager gitPluginPermissionManager,
                            I18nHelper i18nHelper) {
        this.manager = manager;
        this.gitPluginPermissionManager = gitPluginPermissionManager;
        this.i18nHelper = i18nHelper;
    }

    /**
     * Returns the current web hook
     *
     * @return the response entity
     */
    @GET
    public Response getWebHook() {
        // Checked outside the try block so the denial reaches the caller as is, not wrapped as an
        // OperationException.
        if (!gitPluginPermissionManager.hasAdminAccess()) {
            throw new AccessDeniedException();
        }
        try {
            WebHook webHook = manager.getWebHook(REINDEX);
            // A missing hook is not an error: the reply is HTTP 200 with a single explanatory
            // message instead of hook settings.
            if (webHook == null)
                return Response.ok(new BaseDefaultRestResponse(ImmutableList.of("A web hook is not set up"))).build();

            // Unlike POST, which never sends a base URL, the reply includes the hook's base URL.
            WebHookInfo info = new WebHookInfo(webHook.isEnabled(),
                    webHook.getSecret(),
                    webHook.getBaseUrl(),
                    webHook.getSleepingTime(),
                    webHook.isIgnoreUnmatchingWebhooks());
            return Response.ok(new WebHookResponse(info)).build();
        } catch (Throwable throwable) {
            log.error("Can't retrieve the webhook", throwable);
            throw new OperationException("Can't retrieve the webhook");
        }
    }

    /**
     * Sets up web hook
     *
     * @param webHookInfo the Web Hook to be stored
     * @return the response entity
     */
    @POST
    public Response setWebHook(WebHookInfo webHookInfo) {
        if (!gitPluginPermissionManager.hasAdminAccess()) {
            throw new AccessDeniedException();
        }

        try {
            Collection<String> errors = validate(webHookInfo);
            if (!errors.isEmpty()) {
                // Validation failures still return HTTP 200, so clients must read the messages in
                // the body to tell success from rejection.
                return Response.ok(new BaseDefaultRestResponse(errors)).build();
            }

            // Validation has already rejected a null flag, so reaching the else branch means the
            // flag is explicitly false and the hook is disabled.
            if (TRUE.equals(webHookInfo.getReindexWebHookEnabled())) {
                manager.enableWebHook(REINDEX,
                        webHookInfo.getReindexWebHookSecret(),
                        webHookInfo.getIgnoreUnmatchingWebhooks(),
                        webHookInfo.getSleepingTime());
            } else {
                manager.disableWebHook(REINDEX);
            }
            return Response.ok(new BaseDefaultRestResponse()).build();
        } catch (Throwable ex) {
            log.error("Can't update the webhook", ex);
            throw new OperationException("Can't update the webhook");
        }
    }

    private Collection<String> validate(WebHookInfo webHookInfo) {
        // Errors go into a HashSet, so identical messages collapse into one and their order is not
        // kept.
        Collection<String> errors = new HashSet<>();

        // A null flag makes every TRUE.equals check below false, so only this message and a
        // possible secret-length message can appear.
        if (webHookInfo.getReindexWebHookEnabled() == null) {
            errors.add(i18nHelper.getText("git.webhooks.reindex.enabled.error.required"));
        }

        if (TRUE.equals(webHookInfo.getReindexWebHookEnabled())
                && StringUtils.isBlank(webHookInfo.getReindexWebHookSecret())) {
            errors.add(i18nHelper.getText("git.webhooks.secret.error.required"));
        }

        if (TRUE.equals(webHookInfo.getReindexWebHookEnabled()) && webHookInfo.getIgnoreUnmatchingWebhooks() == null) {
            errors.add(i18nHelper.getText("git.webhooks.ignore.unmatching.error.required"));
        }

        // The length check runs even when the hook is being disabled; a blank secret skips it,
        // while a 300-character secret fails it because it is over 255.
        if (StringUtils.isNotBlank(webHookInfo.getReindexWebHookSecret()) &&
                !isInRange(webHookInfo.getReindexWebHookSecret().length(), 1, MAX_SECRET_LENGTH)) {
            errors.add(i18nHelper.getText("git.errors.validation.the-field.string.max-length",
                            "Secret key",
                            String.valueOf(MAX_SECRET_LENGTH)));
        }

        // Only an enabled hook needs an interval. For example, enabled with a valid secret but a
        // null ignore flag and a null interval gives exactly two messages.
        if (TRUE.equals(webHookInfo.getReindexWebHookEnabled())) {
            if (webHookInfo.getSleepingTime() == null) {
                errors.add(i18nHelper.getText("git.error.missing.required.param",
                                "Reindex interval"));
            } else if (!NumberValidationUtil.isInRange(webHookInfo.getSleepingTime(), 0, 35791394)) {
                // 35791394 is the maximum allowed reindex interval
                errors.add(i18nHelper.getText("git.error.range.value.param",
                                "Reindex interval",
                                0L,
                                35791394));

            }
        }

        // An empty collection means the input is accepted and setWebHook goes on to update the
        // manager.
        return errors;
    }
}
