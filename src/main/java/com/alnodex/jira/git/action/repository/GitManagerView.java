/*
 * Carries one repository's details to the view layer as a Jackson bean that ignores unknown JSON
 * properties. The nested Util.fillFrom builds it in two steps. It first copies fields from a
 * GitManager, then fillAddons stores the status, error and last-indexed values the caller worked
 * out, plus an ISO date string formatted for the current user. Three getters compute their result
 * instead of reading a field: the full display name joins group and display name, and the
 * aggregated and external flags come from the integration type.
 */
package com.alnodex.jira.git.action.repository;

import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.gitmanager.RepositoryStatus;
import com.alnodex.jira.git.services.integration.IntegrationType;
import com.alnodex.jira.git.services.users.GitJiraUsersUtil;
import com.alnodex.jira.git.services.weblinks.WebLink;
import com.alnodex.jira.git.utils.B3StringUtils;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Jackson serializes every public getter, so the computed getFullDisplayName,
 * getIsAggregatedRepository and getIsExternal also appear in the JSON. They have no setters, so
 * ignoreUnknown lets that JSON be read back without failing on them.
 */
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class GitManagerView {
    private Integer id;
    /**
     * Filled from the manager's GitHub app id. It is boxed, so it stays null until set.
     */
    private Long appId;

    private Boolean isDisabled;

    private String group;
    private String displayName;
    private String root;
    private String origin;
    private String username;
    /**
     * Holds the raw date, while lastIndexedDateIso holds the same moment as text formatted for the
     * requesting user. fillAddons sets both together from one argument.
     */
    private Date lastIndexedDate;
    private String lastIndexedDateIso;
    private Boolean hosted;
    private String hostingUrl;
    /**
     * Supplied by the caller as ready text and not derived from integrationType here, so the two
     * are only consistent if the caller makes them so.
     */
    private String integrationTypeLozenge;
    /**
     * Drives getIsAggregatedRepository and getIsExternal; when it is null, both report false.
     */
    private IntegrationType integrationType;
    private Boolean isSmartCommitsEnabled;
    private String githubAppHtmlUrl;

    //Status
    private RepositoryStatus status;
    /**
     * statusTitle, statusKeyText and statusClass come from the caller's effective status values,
     * not from status itself, so nothing in this class keeps the four in step.
     */
    private String statusTitle;
    private String statusKeyText;
    private String statusClass;

    private WebLink webLink;

    // Last error
    private String lastError;

    public GitManagerView() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Long getAppId() {
        return appId;
    }

    public void setAppId(Long appId) {
        this.appId = appId;
    }

    public Boolean getIsDisabled() {
        return isDisabled;
    }

    public void setIsDisabled(Boolean isDisabled) {
        this.isDisabled = isDisabled;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Computed on each call from the current group and display name, so it reflects setter calls
     * made after fillFrom.
     */
    public String getFullDisplayName() {
        return B3StringUtils.getFullDisplayName(this.getGroup(), this.getDisplayName());
    }

    public String getRoot() {
        return root;
    }

    public void setRoot(String root) {
        this.root = root;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Date getLastIndexedDate() {
        return lastIndexedDate;
    }

    public void setLastIndexedDate(Date lastIndexedDate) {
        this.lastIndexedDate = lastIndexedDate;
    }

    public String getLastIndexedDateIso() {
        return lastIndexedDateIso;
    }

    public void setLastIndexedDateIso(String lastIndexedDateIso) {
        this.lastIndexedDateIso = lastIndexedDateIso;
    }

    public Boolean getHosted() {
        return hosted;
    }

    public void setHosted(Boolean hosted) {
        this.hosted = hosted;
    }

    public String getHostingUrl() {
        return hostingUrl;
    }

    public void setHostingUrl(String hostingUrl) {
        this.hostingUrl = hostingUrl;
    }

    public RepositoryStatus getStatus() {
        return status;
    }

    public void setStatus(RepositoryStatus status) {
        this.status = status;
    }

    public String getStatusTitle() {
        return statusTitle;
    }

    public void setStatusTitle(String statusTitle) {
        this.statusTitle = statusTitle;
    }

    public String getStatusKeyText() {
        return statusKeyText;
    }

    public void setStatusKeyText(String statusKeyText) {
        this.statusKeyText = statusKeyText;
    }

    public String getStatusClass() {
        return statusClass;
    }

    public void setStatusClass(String statusClass) {
        this.statusClass = statusClass;
    }

    public WebLink getWebLink() {
        return webLink;
    }

    public void setWebLink(WebLink webLink) {
        this.webLink = webLink;
    }

    public String getLastError() {
        return lastError;
    }

    public void setLastError(String lastError) {
        this.lastError = lastError;
    }

    /**
     * True whenever any integration type is set, external or not. For example, a view built with a
     * non-external integration type gives true here but false from getIsExternal.
     */
    public Boolean getIsAggregatedRepository() {
        return this.integrationType != null;
    }

    /**
     * The null check short-circuits, so a view without an integration type returns false instead
     * of calling isExternal on null.
     */
    public Boolean getIsExternal() {
        return integrationType != null && integrationType.isExternal();
    }

    public IntegrationType getIntegrationType() {
        return integrationType;
    }

    public void setIntegrationType(IntegrationType integrationType) {
        this.integrationType = integrationType;
    }

    public String getIntegrationTypeLozenge() {
        return integrationTypeLozenge;
    }

    public void setIntegrationTypeLozenge(String integrationTypeLozenge) {
        this.integrationTypeLozenge = integrationTypeLozenge;
    }

    public Boolean getIsSmartCommitsEnabled() {
        return isSmartCommitsEnabled;
    }

    public void setIsSmartCommitsEnabled(Boolean smartCommitsEnabled) {
        isSmartCommitsEnabled = smartCommitsEnabled;
    }

    public String getGithubAppHtmlUrl() {
        return githubAppHtmlUrl;
    }

    public void setGithubAppHtmlUrl(String githubAppHtmlUrl) {
        this.githubAppHtmlUrl = githubAppHtmlUrl;
    }

    /**
     * Package-private holder of static builders, reachable only from this package.
     */
    static class Util {
        /**
         * Throwing here makes even reflective construction fail, so the class is used only through
         * its static methods.
         */
        private Util() {
                throw new IllegalStateException("Utility class");
            }

        /**
         * The integrationType argument is stored as given and is not read from the manager, so the
         * caller decides what the aggregated and external flags report.
         */
        public static GitManagerView fillFrom(GitManager gitManager,
                                              GitJiraUsersUtil gitJiraUsersUtil,
                                              String integrationTypeLozenge,
                                              String lastError,
                                              Date lastIndexedDate,
                                              RepositoryStatus effectiveStatus,
                                              String effectiveStatusClass,
                                              String effectiveStatusTitle,
                                              String effectiveStatusKeyText,
                                              IntegrationType integrationType) {
            GitManagerView result = new GitManagerView();
            result.setGroup(gitManager.getGroup());
            result.setDisplayName(gitManager.getDisplayName());
            result.setHosted(gitManager.isHosted());
            result.setHostingUrl(gitManager.getRepositoryHostingUrl());
            result.setId(gitManager.getId());
            result.setIsDisabled(gitManager.isDisabled());
            result.setOrigin(gitManager.getOrigin());
            result.setRoot(gitManager.getAbsoluteRoot());
            result.setWebLink(gitManager.getWebLink());
            result.setIntegrationType(integrationType);
            result.setIntegrationTypeLozenge(integrationTypeLozenge);
            result.setAppId(gitManager.getGithubAppId());

            // Username is copied only when the manager's own integration type is external,
            // otherwise it stays null. This test reads the manager, not the integrationType
            // argument, so the two can disagree. An external argument with a manager that has no
            // integration type leaves username null while getIsExternal returns true.
            if (gitManager.getIntegrationType() != null && gitManager.getIntegrationType().isExternal()) {
                result.setUsername(gitManager.getUsername());
            }

            result.setIsSmartCommitsEnabled(gitManager.isSmartCommitsEnabled());

            // Formatting follows the current user's settings, so the same date can produce
            // different text for different requesters.
            String lastIndexedDateIso = gitJiraUsersUtil.formatToIsoForCurrentUser(lastIndexedDate);

            fillAddons(result, lastError, lastIndexedDate, lastIndexedDateIso, effectiveStatus,
                        effectiveStatusClass, effectiveStatusTitle, effectiveStatusKeyText);

            return result;
        }

        /**
         * Watch the order. detailedStatus is stored as statusTitle, and statusKeyText comes after
         * statusClass here but after statusTitle in fillFrom's parameters. All are Strings, so
         * swapped arguments at a call site would compile and silently mislabel the status.
         */
        private static void fillAddons(GitManagerView result, String lastError, Date lastIndexedDate, String isoFormattedLastIndexedDate,
                                       RepositoryStatus status, String statusClass, String detailedStatus, String statusKeyText) {
            result.setLastError(lastError);
            result.setLastIndexedDate(lastIndexedDate);
            result.setLastIndexedDateIso(isoFormattedLastIndexedDate);
            result.setStatus(status);
            result.setStatusClass(statusClass);
            result.setStatusKeyText(statusKeyText);
            result.setStatusTitle(detailedStatus);
        }
    }

}
