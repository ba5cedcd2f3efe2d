/*
 * Builds plugin links by appending fixed page paths to a JIRA base URL. Request-based URLs come
 * from the current Velocity request context, which is fetched anew on each call.
 * getJiraBaseUrlNotFromUserContext instead reads the configured base URL property, so it does not
 * depend on a request.
 */
package com.alnodex.jira.git.utils;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.util.velocity.VelocityRequestContext;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;

public class UrlManagerImpl implements UrlManager {

    private final VelocityRequestContextFactory velocityRequestContextFactory;

    public UrlManagerImpl(VelocityRequestContextFactory velocityRequestContextFactory) {
        this.velocityRequestContextFactory = velocityRequestContextFactory;
    }

    @Override
    public String getJiraBaseUrl() {
        final VelocityRequestContext requestContext = velocityRequestContextFactory.getJiraVelocityRequestContext();
        return requestContext.getBaseUrl();
    }

    @Override
    public String getJiraFullUrl() {
        final VelocityRequestContext requestContext = velocityRequestContextFactory.getJiraVelocityRequestContext();

        // Uses the canonical base URL rather than getBaseUrl, and getIssuePageFullLink builds on
        // this one.
        return requestContext.getCanonicalBaseUrl();
    }

    @Override
    public String getJiraBaseUrlNotFromUserContext() {
        final ApplicationProperties applicationProperties = ComponentAccessor.getApplicationProperties();
        return applicationProperties.getString(APKeys.JIRA_BASEURL);
    }

    @Override
    public String getAllRepositoriesLink() {
        // The path is appended as is, so a base B yields
        // B/secure/GIJRepositoryBrowser-AllRepositories.jspa; the four links below follow the same
        // pattern.
        return getJiraBaseUrl() + "/secure/GIJRepositoryBrowser-AllRepositories.jspa";
    }

    @Override
    public String getGitViewerCommitLink() {
        return getJiraBaseUrl() + "/secure/GIJCommit.jspa";
    }

    @Override
    public String getGitViewerBrowseLink() {
        return getJiraBaseUrl() + "/secure/GIJBrowseGit.jspa";
    }

    @Override
    public String getCompareDiffLink() {
        return getJiraBaseUrl() + "/secure/GIJCompareDiffGit.jspa";
    }

    @Override
    public String getGlobalSettingsLink() {
        return getJiraBaseUrl() + "/secure/GIJGlobalSettings.jspa";
    }

    @Override
    public String getIssuePageFullLink(String issueKey) {
        // The issue key is appended without encoding, so key ABC-1 gives the full URL followed by
        // /browse/ABC-1.
        return getJiraFullUrl() + "/browse/" + issueKey;
    }
}
