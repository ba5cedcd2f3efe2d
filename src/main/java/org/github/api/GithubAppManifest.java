package org.github.api;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.I18nHelper;
import com.alnodex.jira.git.exceptions.operations.OperationException;

import java.net.URI;
import java.time.Clock;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class GithubAppManifest {
    public static final int MAX_APP_NAME_LENGTH = 34;

    /**
     * The format of a GitHub App Manifest is different for GitHub versions 2.x and 3.x/cloud.
     *
     * @param  ghVersion The GitHub version
     * @param jiraBaseUrl The Jira URL that will receive the GitHub App webhooks and callbacks
     * @param webhooksSecret The secret appended to the webhook and callback URLs
     */
    public static Map<String, Object> createManifestFor(String ghVersion, String jiraBaseUrl, String webhooksSecret) {
        if (StringUtils.isBlank(ghVersion) || ghVersion.startsWith("3")) {
            return new GithubAppManifest() {
                @Override
                protected void addCallbacks(String authCallbackUrl) {
                    props.put("callback_urls", new String[]{authCallbackUrl});
                }
            }.getAppManifest(jiraBaseUrl, webhooksSecret);
        } else if (ghVersion.startsWith("2")) {
            return new GithubAppManifest() {
                @Override
                protected void addCallbacks(String authCallbackUrl) {
                    props.put("callback_url", authCallbackUrl);
                }
            }.getAppManifest(jiraBaseUrl, webhooksSecret);
        } else {
            throw new OperationException("Can't create an app manifest for GitHub version " + ghVersion);
        }
    }

    protected final Map<String, Object> props = new HashMap<>();

    public Map<String, Object> getAppManifest(String jiraUrl, String webhooksSecret) {
        final I18nHelper i18n = ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();

        jiraUrl = StringUtils.appendIfMissing(jiraUrl, "/");
        addGeneralProps(calculateAppName(jiraUrl),
                i18n.getText("git.integration.service.github_app_description"),
                "https://www.gitkraken.com/git-integration-for-jira");
        addWebhook(jiraUrl + "rest/gitplugin/webhook/1.0/github-apps/webhook/" + webhooksSecret);
        addRedirect(jiraUrl + "secure/GIJGitHubApps.jspa");
        addRedirectOnSetup(jiraUrl + "secure/GIJGitHubApps.jspa");
        addCallbacks(jiraUrl + "rest/gitplugin/webhook/1.0/github-apps/callback/" + webhooksSecret);
        addEvents();
        addPermissions();

        return props;
    }

    private void addGeneralProps(String appName, String description, String url) {
        props.put("name", appName);
        props.put("description", description);
        props.put("public", false);
        props.put("url", url);
    }

    protected void addWebhook(String webhookUrl) {
        HashMap<String, Object> hookAttrs = new HashMap<>();
        hookAttrs.put("url", webhookUrl);
        hookAttrs.put("active", true);
        props.put("hook_attributes", hookAttrs);
    }

    protected void addRedirect(String redirectUrl) {
        props.put("redirect_url", redirectUrl);
    }

    /**
     * @param setupUrl The URL to redirect on setup.
     */
    protected void addRedirectOnSetup(String setupUrl) {
        props.put("setup_url", setupUrl);
        props.put("setup_on_update", false);
    }

    protected abstract void addCallbacks(String jiraUrl);

    protected void addEvents() {
        props.put("default_events", Collections.emptyList());
    }

    protected void addPermissions() {
        // Note: do not forget to change the permissions if you modify the WebHook processing logic

        Map<String, String> permissions = new HashMap<>();

        permissions.put("contents", "write");
        permissions.put("pull_requests", "write");

        props.put("default_permissions", permissions);
    }

    /**
     * Returns a new app name of max length up to 34 symbols, made of the Jira host and a timestamp.
     * @param jiraBaseUrl Jira base URL
     */
    private static String calculateAppName(String jiraBaseUrl) {
        String suggestedAppName = URI.create(jiraBaseUrl).getHost() + "-" + Clock.systemUTC().millis();
        if (suggestedAppName.length() > MAX_APP_NAME_LENGTH) {
            suggestedAppName = suggestedAppName.substring(suggestedAppName.length() - MAX_APP_NAME_LENGTH);
        }
        return suggestedAppName;
    }
}
