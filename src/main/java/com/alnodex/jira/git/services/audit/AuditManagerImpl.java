/*
 * Records plugin configuration and repository events in Jira's audit log through a
 * JiraAuditManager wrapper, which the constructor builds around the platform audit service when
 * that service can be found. Most event methods first check their inputs for a real change or the
 * ids they need, then check a per-event toggle in the audit log settings, build an attribute map
 * and pass it to audit(), which adds the global audit-log switch before handing off to the
 * wrapper. Connections with no integration type are logged as "Git repository" events carrying a
 * browse URL, and connections with an integration type as "Git integration" events carrying the
 * numeric id. The global settings manager is fetched from the component registry on every check
 * rather than kept in a field.
 */
package com.alnodex.jira.git.services.audit;

import com.atlassian.jira.component.ComponentAccessor;
import com.alnodex.jira.git.jiraservices.compatibility.AuditAction;
import com.alnodex.jira.git.jiraservices.compatibility.AuditCoverageLevel;
import com.alnodex.jira.git.jiraservices.compatibility.AuditableAttribute;
import com.alnodex.jira.git.jiraservices.compatibility.JiraAuditManager;
import com.alnodex.jira.git.services.ReindexSource;
import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.props.GProperties;
import com.alnodex.jira.git.services.weblinks.WebLink;
import com.alnodex.jira.git.utils.JiraUtils;
import com.alnodex.jira.git.utils.UrlManager;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.alnodex.jira.git.jiraservices.compatibility.AuditCoverageLevel.BASE;
import static com.alnodex.jira.git.jiraservices.compatibility.AuditCoverageLevel.FULL;

public class AuditManagerImpl implements AuditManager {

    /**
     * Shared by all instances; used only to report that the audit service class could not be
     * loaded.
     */
    private static final Logger log = LoggerFactory.getLogger(AuditManagerImpl.class);
    /**
     * Resolved by name with Class.forName, so this class never refers to the audit API type
     * directly.
     */
    private static final String AUDIT_SERVICE_CLASS = "com.atlassian.audit.api.AuditService";
    /**
     * Cap on how many repository URLs getRepositoryUrls writes into one attribute before it
     * summarises the rest as a count.
     */
    private static final int MAX_DESCRIPTION_REPOSITORY_IDS = 20;
    /**
     * Cap used by adjustProjectIdsOutput in the same way for project ids.
     */
    private static final int MAX_DESCRIPTION_PROJECT_IDS = 20;
    // secret values are never written to the audit log
    private static final String MASKED_SECRET = "********";
    /**
     * Supplies the Jira base URL for every repository link built by getRepositoryUrl.
     */
    private final UrlManager urlManager;
    /**
     * Read once at construction; auditRepositoryReIndexed uses it to pick FULL coverage instead of
     * BASE.
     */
    private final boolean isDataCenter;

    /**
     * Stays null when Jira is older than 8.8, when the audit service class cannot be loaded, or
     * when no component of that type is registered; every audit path then records nothing.
     */
    private JiraAuditManager auditManager = null;

    public AuditManagerImpl(JiraUtils jiraUtils, UrlManager urlManager) {
        // The version check has to come before Class.forName, so that on older Jira the audit API
        // class is never touched and no class-loading error can happen.
        if (jiraUtils.isVersionGreaterOrEqualsThan(8,8)) {
            //avoid NoClassDefFoundError for Jira version < 8.8
            try {
                // Class.forName throws when the class is absent, and the catch below turns that
                // into a log line, so construction still succeeds without auditing.
                Object auditService = ComponentAccessor.getOSGiComponentInstanceOfType(Class.forName(AUDIT_SERVICE_CLASS));
                if (auditService != null) {
                    // Only wraps a service that was actually found; a null lookup leaves
                    // auditManager null.
                    auditManager = new JiraAuditManager(auditService);
                }
            } catch (Exception ex) {
                // Only the class name is logged; auditManager stays null and every later audit
                // call becomes a no-op.
                log.error("Can not find the class {}", AUDIT_SERVICE_CLASS);
            }
        }
        this.isDataCenter = jiraUtils.isDataCenter();
        this.urlManager = urlManager;
    }

    /**
     * Common sink for all the specific event methods; it writes only when the wrapper exists and
     * the global audit log switch is on.
     */
    @Override
    public void audit(AuditAction action, Object changedFrom, Object changedTo,
                      Map<AuditableAttribute, String> auditAttributes, String affectedObjectName,
                      String affectedObjectType, AuditCoverageLevel auditCoverageLevel) {
        // Boolean.TRUE.equals treats a null setting the same as false, so an unset switch disables
        // auditing.
        if (auditManager != null && Boolean.TRUE.equals(globalSettingsManager().getEnabledAuditLog())) {
            auditManager.audit(action, changedFrom, changedTo, auditAttributes,
                    affectedObjectName, affectedObjectType, auditCoverageLevel);
        }
    }

    @Override
    public void auditGeneralSettingFieldChanged(Object from, Object to, String fieldName, boolean forceLogging) {
        // A null old value never produces an event, even when a new value is being set, and equal
        // values are skipped; e.g. from 5 to 5 logs nothing, from 5 to 6 continues.
        if (from != null && !from.equals(to)) {
            // Forced logging skips both the global switch and the per-field toggle by calling the
            // wrapper directly; if the wrapper is missing, control falls through to the normal
            // branch, where audit() then drops the event.
            if (forceLogging && auditManager != null) {
                auditManager.audit(AuditAction.GENERAL_SETTINGS_FIELD_UPDATED, from, to,
                        Collections.singletonMap(AuditableAttribute.FIELD_NAME, fieldName), null, null, BASE);
            } else if (globalSettingsManager() != null && Boolean.TRUE.equals(
                    globalSettingsManager().getAuditLogSettings().getEnabledGeneralSettingsFieldUpdated())) {
                // Goes through audit(), so the global switch must also be on in addition to the
                // general-settings toggle checked just above.
                audit(AuditAction.GENERAL_SETTINGS_FIELD_UPDATED, from, to,
                        Collections.singletonMap(AuditableAttribute.FIELD_NAME, fieldName), null, null, BASE);
            }
        }
    }

    @Override
    public void auditWebHookEnabledChanged(boolean from, boolean to) {
        // Plain booleans, so a direct comparison is enough; true to false passes this check, while
        // true to true is never logged.
        if (from != to &&
                Boolean.TRUE.equals(globalSettingsManager().getAuditLogSettings().getEnabledWebhookFieldUpdated())) {
            audit(AuditAction.WEB_HOOK_ENABLE_STATE_UPDATED, from, to,
                    ImmutableMap.of(AuditableAttribute.FIELD_NAME, "enabled"), null, null, BASE);
        }
    }

    @Override
    public void auditWebHookSecretKeyChanged(String from, String to) {
        // A null old value logs nothing, and equal keys are skipped.
        if (from != null && !from.equals(to) &&
                Boolean.TRUE.equals(globalSettingsManager().getAuditLogSettings().getEnabledWebhookFieldUpdated())) {
            // Real keys are never passed on; both sides become the mask, except that a cleared key
            // keeps null. E.g. "a" to "b" logs mask to mask, and "a" to null logs mask to null.
            audit(AuditAction.WEB_HOOK_FIELD_UPDATED, MASKED_SECRET, to == null ? null : MASKED_SECRET,
                    Collections.singletonMap(AuditableAttribute.FIELD_NAME, "secretKey"), null, null, BASE);
        }
    }

    @Override
    public void auditSshKeyAdded(Integer keyId, String keyName) {
        // Both checks are needed because ImmutableMap.of throws on null values; a missing id or
        // name therefore means no event instead of an exception.
        if (keyId != null && keyName != null &&
                Boolean.TRUE.equals(globalSettingsManager().getAuditLogSettings().getEnabledSshKeyAdded())) {
            audit(AuditAction.SSH_KEY_ADDED, null, null, ImmutableMap.of(
                    AuditableAttribute.ID, keyId.toString(),
                    AuditableAttribute.NAME, keyName), null, null, BASE);
        }
    }

    @Override
    public void auditSshKeyRemoved(Integer keyId, String keyName) {
        if (keyId != null && keyName != null &&
                Boolean.TRUE.equals(globalSettingsManager().getAuditLogSettings().getEnabledSshKeyRemoved())) {
            audit(AuditAction.SSH_KEY_REMOVED, null, null, ImmutableMap.of(
                    AuditableAttribute.ID, keyId.toString(),
                    AuditableAttribute.NAME, keyName), null, null, BASE);
        }
    }

    @Override
    public void auditSshKeyAssociationAdded(Collection<Integer> repositoryIds, Integer keyId, String keyName) {
        // repositoryIds must not be null, since isEmpty is called on it; an empty collection skips
        // the event because there would be nothing to associate.
        if (keyId != null && keyName != null && !repositoryIds.isEmpty() &&
                Boolean.TRUE.equals(globalSettingsManager().getAuditLogSettings().getEnabledSshKeyAssociationAdded())) {
            // REPOSITORY_URL holds a comma-joined list of at most MAX_DESCRIPTION_REPOSITORY_IDS
            // links plus a count of any left over, built by getRepositoryUrls.
            audit(AuditAction.SSH_KEY_ASSOCIATION_ADDED, null, null, ImmutableMap.of(
                    AuditableAttribute.ID, keyId.toString(),
                    AuditableAttribute.NAME, keyName,
                    AuditableAttribute.REPOSITORY_URL, getRepositoryUrls(repositoryIds)), null, null, BASE);
        }
    }

    @Override
    public void auditSshKeyAssociationRemoved(Collection<Integer> repositoryIds, Integer keyId, String keyName) {
        if (keyId != null && keyName != null && !repositoryIds.isEmpty() &&
                Boolean.TRUE.equals(globalSettingsManager().getAuditLogSettings().getEnabledSshKeyAssociationRemoved())) {
            audit(AuditAction.SSH_KEY_ASSOCIATION_REMOVED, null, null, ImmutableMap.of(
                    AuditableAttribute.ID, keyId.toString(),
                    AuditableAttribute.NAME, keyName,
                    AuditableAttribute.REPOSITORY_URL, getRepositoryUrls(repositoryIds)), null, null, BASE);
        }
    }

    @Override
    public void auditRepositoryFieldChanged(GProperties gitRepository, Object from, Object to, String changedAttribute) {
        // Objects.equals accepts null on either side, so a change from null to a value is logged
        // here, unlike in auditGeneralSettingFieldChanged.
        if (gitRepository != null && !Objects.equals(from, to)) {
            // The two branches test opposite conditions on the integration type, so at most one
            // event is written, and each branch reads its own toggle.
            if (gitRepository.getIntegrationType() == null &&
                    Boolean.TRUE.equals(globalSettingsManager().getAuditLogSettings().getEnabledRepositorySettingsFieldUpdated())) {
                audit(AuditAction.REPOSITORY_FIELD_UPDATED, from, to,
                        ImmutableMap.of(
                            AuditableAttribute.FIELD_NAME, changedAttribute,
                            AuditableAttribute.DISPLAY_NAME, gitRepository.getDisplayName(),
                            AuditableAttribute.REPOSITORY_URL, getRepositoryUrl(gitRepository.getId())),
                        "Git repository", "Git repository", BASE);
            }
            // Integration events identify the connection by its numeric id instead of a browse
            // URL.
            if (gitRepository.getIntegrationType() != null &&
                    Boolean.TRUE.equals(globalSettingsManager().getAuditLogSettings().getEnabledIntegrationSettingsFieldUpdated())) {
                audit(AuditAction.INTEGRATION_FIELD_UPDATED, from, to,
                        ImmutableMap.of(
                            AuditableAttribute.FIELD_NAME, changedAttribute,
                            AuditableAttribute.DISPLAY_NAME, gitRepository.getDisplayName(),
                            AuditableAttribute.ID, String.valueOf(gitRepository.getId())),
                        "Git integration", "Git integration", BASE);
            }
        }
    }

    @Override
    public void auditRepositoryCreated(GitManager gitManager) {
        // A connection without an id produces no event, because there is no id to put in the URL
        // or the ID attribute.
        if (gitManager != null && gitManager.getId() != null) {
            if (gitManager.getIntegrationType() == null &&
                    Boolean.TRUE.equals(globalSettingsManager().getAuditLogSettings().getEnabledRepositoryConnectionCreated())) {
                audit(AuditAction.REPOSITORY_CREATED, null, null, ImmutableMap.of(
                                AuditableAttribute.REPOSITORY_URL, getRepositoryUrl(gitManager.getId()),
                                AuditableAttribute.DISPLAY_NAME, gitManager.getDisplayName()),
                        "Git repository", "Git repository", BASE);
            }
            if (gitManager.getIntegrationType() != null &&
                    Boolean.TRUE.equals(globalSettingsManager().getAuditLogSettings().getEnabledIntegrationConnectionCreated())) {
                audit(AuditAction.INTEGRATION_CREATED, null, null, ImmutableMap.of(
                        AuditableAttribute.ID, String.valueOf(gitManager.getId()),
                        AuditableAttribute.DISPLAY_NAME, gitManager.getDisplayName()),
                        "Git integration", "Git integration", BASE);
            }
        }
    }

    @Override
    public void auditRepositoryRemoved(GitManager gitManager, boolean folderRemoved) {
        if (gitManager != null && gitManager.getId() != null) {
            // Same split on integration type as auditRepositoryFieldChanged, so repositories and
            // integrations are switched on and off by separate toggles.
            if (gitManager.getIntegrationType() == null &&
                    Boolean.TRUE.equals(globalSettingsManager().getAuditLogSettings().getEnabledRepositoryConnectionRemoved())) {
                // The flag is stored as the text "true" or "false" in the attribute map.
                audit(AuditAction.REPOSITORY_REMOVED, null, null, ImmutableMap.of(
                                AuditableAttribute.REPOSITORY_URL, getRepositoryUrl(gitManager.getId()),
                                AuditableAttribute.DISPLAY_NAME, gitManager.getDisplayName(),
                                AuditableAttribute.REPOSITORY_FOLDER_REMOVED, String.valueOf(folderRemoved)),
                        "Git repository", "Git repository", BASE);
            }
            if (gitManager.getIntegrationType() != null &&
                    Boolean.TRUE.equals(globalSettingsManager().getAuditLogSettings().getEnabledIntegrationConnectionRemoved())) {
                audit(AuditAction.INTEGRATION_REMOVED, null, null, ImmutableMap.of(
                                AuditableAttribute.ID, String.valueOf(gitManager.getId()),
                                AuditableAttribute.DISPLAY_NAME, gitManager.getDisplayName(),
                                AuditableAttribute.REPOSITORY_FOLDER_REMOVED, String.valueOf(folderRemoved)),
                        "Git integration", "Git integration", BASE);
            }
        }
    }

    @Override
    public void auditRepositoryEnableStateUpdated(GitManager gitManager, boolean from, boolean to) {
        if (gitManager != null && gitManager.getId() != null) {
            // The enable-state change is logged even when from equals to; no comparison is made
            // here.
            if (gitManager.getIntegrationType() == null
                    && Boolean.TRUE.equals(globalSettingsManager().getAuditLogSettings()
                    .getEnabledRepositoryEnableStateUpdated())) {
                audit(AuditAction.REPOSITORY_ENABLE_STATE_UPDATED, from, to, ImmutableMap.of(
                                AuditableAttribute.REPOSITORY_URL, getRepositoryUrl(gitManager.getId()),
                                AuditableAttribute.DISPLAY_NAME, gitManager.getDisplayName(),
                                AuditableAttribute.FIELD_NAME, "enabled"),
                        "Git repository", "Git repository", BASE);
            }
            if (gitManager.getIntegrationType() != null
                    && Boolean.TRUE.equals(globalSettingsManager().getAuditLogSettings()
                    .getEnabledIntegrationEnableStateUpdated())) {
                audit(AuditAction.INTEGRATION_ENABLE_STATE_UPDATED, from, to, ImmutableMap.of(
                                AuditableAttribute.ID, String.valueOf(gitManager.getId()),
                                AuditableAttribute.DISPLAY_NAME, gitManager.getDisplayName(),
                                AuditableAttribute.FIELD_NAME, "enabled"),
                        "Git integration", "Git integration", BASE);
            }
        }
    }

    @Override
    public void auditRepositoryReIndexed(GitManager gitManager, ReindexSource source) {
        if (gitManager != null && gitManager.getId() != null) {
            // Fetched once into a local and null-checked before its settings are read.
            GlobalSettingsManager globalSettingsManager = globalSettingsManager();
            if (globalSettingsManager != null && Boolean.TRUE.equals(
                    globalSettingsManager.getAuditLogSettings().getEnabledRepositoryReindexRequested())) {
                // source must not be null because name() is called on it; this event has no
                // integration split.
                audit(AuditAction.REPOSITORY_REINDEXED, null, null, ImmutableMap.of(
                                AuditableAttribute.REPOSITORY_URL, getRepositoryUrl(gitManager.getId()),
                                AuditableAttribute.DISPLAY_NAME, gitManager.getDisplayName(),
                                AuditableAttribute.SOURCE, source.name()),
                        "Git repository", "Git repository", isDataCenter ? FULL : BASE);
            }
        }
    }

    @Override
    public void auditCommitIssuesChanged(GitManager gitManager, String revisionId, Collection<String> issuesFrom, Collection<String> issuesTo) {
        // Both collections must be non-null; the event is written when either side lists at least
        // one issue.
        if (revisionId != null && (!issuesFrom.isEmpty() || !issuesTo.isEmpty()) &&
                Boolean.TRUE.equals(globalSettingsManager().getAuditLogSettings().getEnabledCommitIssuesChanged())) {
            // An empty side becomes a single space; e.g. from [] to ["A-1", "A-2"] logs " " to
            // "A-1, A-2".
            audit(AuditAction.COMMIT_ISSUES_CHANGED,
                    issuesFrom.isEmpty() ? " " : String.join(", ", issuesFrom),
                    issuesTo.isEmpty() ? " " : String.join(", ", issuesTo),
                    ImmutableMap.of(AuditableAttribute.REPOSITORY_URL, getRepositoryUrl(gitManager.getId()),
                            AuditableAttribute.DISPLAY_NAME, gitManager.getDisplayName(),
                            AuditableAttribute.COMMIT_HASH, revisionId), "Commit", "Commit", BASE);
        }
    }

    @Override
    public void auditWebLinkingChanged(GProperties gitRepository, WebLink from, WebLink to) {
        // A null new link logs nothing; this repository-settings toggle is checked here, and each
        // field then passes through auditRepositoryFieldChanged, which checks its own toggle
        // again.
        if (to != null &&
                Boolean.TRUE.equals(globalSettingsManager().getAuditLogSettings().getEnabledRepositorySettingsFieldUpdated())) {
            // A missing old link is replaced by a fresh WebLink, so each new field is compared
            // against whatever a new WebLink returns for it.
            from = from == null ? new WebLink() : from;
            // Only fields set on the new link are compared, so clearing a field to null is not
            // recorded; each changed field becomes its own event, and unchanged ones are dropped
            // by the Objects.equals check downstream.
            if (to.getType() != null) {
                auditRepositoryFieldChanged(gitRepository, from.getType(), to.getType(), "WebLinkType");
            }
            if (to.getChangesetFormat() != null) {
                auditRepositoryFieldChanged(gitRepository, from.getChangesetFormat(), to.getChangesetFormat(), "ChangesetFormat");
            }
            if (to.getFileAddedFormat() != null) {
                auditRepositoryFieldChanged(gitRepository, from.getFileAddedFormat(), to.getFileAddedFormat(), "FileAddedFormat");
            }
            if (to.getViewFormat() != null) {
                auditRepositoryFieldChanged(gitRepository, from.getViewFormat(), to.getViewFormat(), "ViewFormat");
            }
            if (to.getFileModifiedFormat() != null) {
                auditRepositoryFieldChanged(gitRepository, from.getFileModifiedFormat(), to.getFileModifiedFormat(), "FileModifiedFormat");
            }
            if (to.getFileDeletedFormat() != null) {
                auditRepositoryFieldChanged(gitRepository, from.getFileDeletedFormat(), to.getFileDeletedFormat(), "FileDeletedFormat");
            }
            if (to.getMergeRequestFormat() != null) {
                auditRepositoryFieldChanged(gitRepository, from.getMergeRequestFormat(), to.getMergeRequestFormat(), "MergeRequestFormat");
            }
            if (to.getBranchLinkFormat() != null) {
                auditRepositoryFieldChanged(gitRepository, from.getBranchLinkFormat(), to.getBranchLinkFormat(), "BranchLinkFormat");
            }
        }
    }

    @Override
    public void auditRepositoryResetIndex(GitManager gitManager) {
        if (gitManager != null && gitManager.getId() != null) {
            // Reset-index requests are split by integration type like creation and removal, each
            // side with its own toggle.
            if (gitManager.getIntegrationType() == null &&
                    Boolean.TRUE.equals(globalSettingsManager().getAuditLogSettings()
                            .getEnabledRepositoryResetIndexRequested())) {
                audit(AuditAction.REPOSITORY_RESET_INDEX, null, null, ImmutableMap.of(
                                AuditableAttribute.REPOSITORY_URL, getRepositoryUrl(gitManager.getId()),
                                AuditableAttribute.DISPLAY_NAME, gitManager.getDisplayName()),
                        "Git repository", "Git repository", BASE);
            }
            if (gitManager.getIntegrationType() != null &&
                    Boolean.TRUE.equals(globalSettingsManager().getAuditLogSettings()
                            .getEnabledIntegrationResetIndexRequested())) {
                audit(AuditAction.INTEGRATION_RESET_INDEX, null, null, ImmutableMap.of(
                                AuditableAttribute.ID, String.valueOf(gitManager.getId()),
                                AuditableAttribute.DISPLAY_NAME, gitManager.getDisplayName()),
                        "Git integration", "Git integration", BASE);
            }
        }
    }

    @Override
    public void auditBulkChangeOperation(boolean export) {
        // There are no inputs to check, so only the toggle decides; the boolean just selects
        // export or import.
        if (Boolean.TRUE.equals(globalSettingsManager().getAuditLogSettings().getEnabledBulkChangeExportImportRequested())) {
            // A null attribute map is passed because no object-specific details apply.
            audit(export ? AuditAction.BULK_CHANGE_EXPORT : AuditAction.BULK_CHANGE_IMPORT,
                    null, null, null,
                    "Git repository", "Git repository", BASE);
        }
    }

    //region utility functions

    private String getRepositoryUrl(Integer repositoryId) {
        // Builds the Jira base URL followed by /secure/GIJBrowseGit.jspa?repoId= and the id; a
        // null id gives repoId=null.
        return String.format("%s/%s?repoId=%s", urlManager.getJiraFullUrl(),
                "secure/GIJBrowseGit.jspa", repositoryId);
    }

    private String getRepositoryUrls(Collection<Integer> repositoryIds) {
        // Ids are sorted ascending before the cap, so the same set always lists the same first
        // twenty.
        String result = repositoryIds.stream().sorted().limit(MAX_DESCRIPTION_REPOSITORY_IDS)
                .map(this::getRepositoryUrl).collect(Collectors.joining(","));
        // Appends a count of the ids left out; e.g. 25 ids give 20 comma-joined URLs followed by "
        // and 5 repositories more".
        return repositoryIds.size() > MAX_DESCRIPTION_REPOSITORY_IDS ? result +
                String.format(" and %s repositories more", repositoryIds.size() - MAX_DESCRIPTION_REPOSITORY_IDS)
                : result;
    }

    //region adjustProjectIds

    public static String adjustProjectIdsOutput(Collection<Long> projectIds) {
        // Sorts the project ids and keeps the first MAX_DESCRIPTION_PROJECT_IDS; e.g. {3, 1, 2}
        // gives "1,2,3".
        String result = projectIds.stream().sorted().limit(MAX_DESCRIPTION_PROJECT_IDS)
                .map(Object::toString).collect(Collectors.joining(","));
        // More than twenty ids add a tail; e.g. 23 ids add " and 3 projects more".
        return projectIds.size() > MAX_DESCRIPTION_PROJECT_IDS ? result +
                String.format(" and %s projects more", projectIds.size() - MAX_DESCRIPTION_PROJECT_IDS)
                : result;
    }

    //endregion

    private GlobalSettingsManager globalSettingsManager() {
        // Looked up on every call rather than cached; auditGeneralSettingFieldChanged and
        // auditRepositoryReIndexed check the result for null before reading settings.
        return (GlobalSettingsManager) ComponentAccessor.getOSGiComponentInstanceOfType(GlobalSettingsManager.class);
    }

    //endregion
}
