/*
 * REST endpoint under /webhook for reading and changing the single REINDEX web hook, open only to
 * plugin admins. GET loads the hook from WebHooksManager and copies it into a WebHookInfo. POST
 * runs validate, then enables or disables the hook through the manager. Both handlers return HTTP
 * 200 for validation problems and for a missing hook, putting message lists in
 * BaseDefaultRestResponse. Any other failure is logged and turned into an OperationException with
 * a fixed text.
 */
package com.alnodex.jira.git.rest.webhooksettings;

import com.atlassian.jira.util.I18nHelper;
import com.alnodex.jira.git.ao.model.WebHookEntry;
import com.alnodex.jira.git.exceptions.AccessDeniedException;
import com.alnodex.jira.git.exceptions.operations.OperationException;
import com.alnodex.jira.git.rest.BaseDefaultRestResponse;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.webhook.settings.WebHook;
import com.alnodex.jira.git.services.webhook.settings.WebHooksManager;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.HashSet;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.alnodex.jira.git.action.NumberValidationUtil.isInRange;
import static java.lang.Boolean.TRUE;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

@Path("/webhook")
@Produces(APPLICATION_JSON)
@Consumes( APPLICATION_JSON )
public class WebHooksResource {
    /**
     * Upper bound for the secret length in validate, also shown in its error text.
     */
    private static final int MAX_SECRET_LENGTH = 255;
    private final WebHooksManager manager;
    private final GitPluginPermissionManager gitPluginPermissionManager;
    private final I18nHelper i18nHelper;
    private static final Logger log = LoggerFactory.getLogger(WebHooksResource.class.getName());

    public WebHooksResource(WebHooksManager manager, GitPluginPermissionManager gitPluginPermissionManager,
                            I18nHelper i18nHelper) {
        this.manager = manager;
        this.gitPluginPermissionManager = gitPluginPermissionManager;
        this.i18nHelper = i18nHelper;
    }

    @GET
    public Response getWebHook() {
        // The check runs outside the try, so AccessDeniedException reaches the caller as is rather
        // than being caught and replaced by OperationException.
        if (!gitPluginPermissionManager.hasAdminAccess()) {
            throw new AccessDeniedException();
        }
        try {
            final WebHook webHook = manager.getWebHook(WebHookEntry.Type.REINDEX);
            // A missing hook is not an error status: the caller gets 200 with a one-item message
            // list and no webhook property.
            if (webHook == null) {
                return Response.ok(new BaseDefaultRestResponse(
                        ImmutableList.of("A web hook is not set up"))).build();
            }

            final WebHookInfo info = new WebHookInfo(
                    webHook.isEnabled(), webHook.getSecret(), webHook.getBaseUrl(),
                    webHook.getSleepingTime(), webHook.isIgnoreUnmatchingWebhooks());

            return Response.ok(new WebHookResponse(info)).build();
        } catch (Throwable throwable) {
            log.error("Can't retrieve the webhook", throwable);
            throw new OperationException("Can't retrieve the webhook");
        }
    }

    @POST
    public Response setWebHook(WebHookInfo webHookInfo) {
        if (!gitPluginPermissionManager.hasAdminAccess()) {
            throw new AccessDeniedException();
        }

        try {
            // Validation runs before any change, so an invalid request leaves the stored hook
            // untouched.
            Collection<String> errors = validate(webHookInfo);
            if (!errors.isEmpty()) {
                // Errors go back with status 200, so clients must inspect the body rather than the
                // status code.
                return Response.ok(new BaseDefaultRestResponse(errors)).build();
            }

            // TRUE.equals is null-safe; a null flag has already been rejected by validate, so
            // false is the only other value that reaches the else branch.
            if (TRUE.equals(webHookInfo.getReindexWebHookEnabled())) {
                manager.enableWebHook(
                        WebHookEntry.Type.REINDEX,
                        webHookInfo.getReindexWebHookSecret(),
                        webHookInfo.getIgnoreUnmatchingWebhooks(),
                        webHookInfo.getSleepingTime()
                );
            } else {
                // Disabling needs only the type; the secret, interval and ignore flag in the
                // request are not used on this path.
                manager.disableWebHook(WebHookEntry.Type.REINDEX);
            }

            return Response.ok(new BaseDefaultRestResponse()).build();
        } catch (Throwable ex) {
            log.error("Can't update the webhook", ex);
            throw new OperationException("Can't update the webhook");
        }
    }

    /**
     * Collects every problem at once rather than stopping at the first one. The HashSet drops
     * duplicate messages and keeps no order, so clients should not rely on their sequence.
     */
    private Collection<String> validate(WebHookInfo webHookInfo) {
        Collection<String> errors = new HashSet<>();

        if (webHookInfo.getReindexWebHookEnabled() == null) {
            errors.add(i18nHelper.getText("git.webhooks.reindex.enabled.error.required"));
        }

        // A secret is required only for an enabled hook; a disabled hook may have a blank secret.
        if (TRUE.equals(webHookInfo.getReindexWebHookEnabled())
                && isBlank(webHookInfo.getReindexWebHookSecret())) {
            errors.add(i18nHelper.getText("git.webhooks.secret.error.required"));
        }

        if (TRUE.equals(webHookInfo.getReindexWebHookEnabled())
                && webHookInfo.getIgnoreUnmatchingWebhooks() == null) {
            errors.add(i18nHelper.getText("git.webhooks.ignore.unmatching.error.required"));
        }

        // The length check applies to any non-blank secret, even when the hook is disabled. Being
        // non-blank, the secret already has a length of at least 1, so in practice this rejects
        // secrets beyond MAX_SECRET_LENGTH, for example one of 300 characters.
        if (isNotBlank(webHookInfo.getReindexWebHookSecret()) && !isInRange(webHookInfo.getReindexWebHookSecret().length(), 1, MAX_SECRET_LENGTH)) {
            errors.add(i18nHelper.getText("git.errors.validation.the-field.string.max-length", "Secret key", String.valueOf(MAX_SECRET_LENGTH)));
        }

        // The interval is only checked when enabling: if it is null the "missing" message is
        // added, otherwise one outside 0..35791394 adds the range message.
        if (TRUE.equals(webHookInfo.getReindexWebHookEnabled())) {
            if (webHookInfo.getSleepingTime() == null) {
                errors.add(i18nHelper.getText("git.error.missing.required.param", "Reindex interval"));
            } else if (!isInRange(webHookInfo.getSleepingTime(), 0, 35791394)) {
                errors.add(i18nHelper.getText("git.error.range.value.param", "Reindex interval", 0L, 35791394));
            }
        }
        return errors;
    }

}
