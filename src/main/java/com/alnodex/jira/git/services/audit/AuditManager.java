package com.alnodex.jira.git.services.audit;

import com.alnodex.jira.git.jiraservices.compatibility.AuditAction;
import com.alnodex.jira.git.jiraservices.compatibility.AuditCoverageLevel;
import com.alnodex.jira.git.jiraservices.compatibility.AuditableAttribute;
import com.alnodex.jira.git.services.ReindexSource;
import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.props.GProperties;
import com.alnodex.jira.git.services.weblinks.WebLink;

import java.util.Collection;
import java.util.Map;

/**
 * Records plugin settings, SSH key, repository, integration and commit changes as audit events.
 * Callers pass the old and new values, and the implementation decides whether an event is written.
 */
public interface AuditManager {

    /**
     * Creates an Audit Event in JIRA
     *
     * @param action             specific action to be audited
     * @param changedFrom        old value of the changed property
     * @param changedTo          new value of the changed property
     * @param auditAttributes    additional attributes which could be used for audit events
     * @param affectedObjectName name of the affected object
     * @param affectedObjectType type/category of the affected object
     * @param auditCoverageLevel level of the audit event detailing
     */
    void audit(AuditAction action, Object changedFrom, Object changedTo,
               Map<AuditableAttribute, String> auditAttributes, String affectedObjectName, String affectedObjectType,
               AuditCoverageLevel auditCoverageLevel);

    /**
     * Audit if General Setting field is changed
     * @param from old value of the field
     * @param to new value of the field
     * @param fieldName name of the field
     * @param forceLogging true to enforce logging process even if logging is disabled by the flag,
     *                     false otherwise
     */
    void auditGeneralSettingFieldChanged(Object from, Object to, String fieldName, boolean forceLogging);

    /**
     * Webhook changes. The secret key is passed in plain form, and masking it is left to the
     * implementation.
     */
    void auditWebHookEnabledChanged(boolean from, boolean to);
    void auditWebHookSecretKeyChanged(String from, String to);

    void auditSshKeyAdded(Integer keyId, String keyName);
    void auditSshKeyRemoved(Integer keyId, String keyName);
    /**
     * Takes the ids of every repository affected by the association change. An empty collection
     * means there is nothing to record.
     */
    void auditSshKeyAssociationAdded(Collection<Integer> repositoryIds, Integer keyId, String keyName);
    void auditSshKeyAssociationRemoved(Collection<Integer> repositoryIds, Integer keyId, String keyName);

    void auditRepositoryFieldChanged(GProperties gitRepository, Object from, Object to, String changedAttribute);

    void auditRepositoryCreated(GitManager gitManager);

    void auditRepositoryRemoved(GitManager gitManager, boolean folderRemoved);

    void auditRepositoryEnableStateUpdated(GitManager gitManager, boolean from, boolean to);

    void auditRepositoryReIndexed(GitManager gitManager, ReindexSource source);

    /**
     * issuesFrom and issuesTo hold the issue keys linked to the commit before and after the
     * change.
     */
    void auditCommitIssuesChanged(GitManager gitManager, String revisionId, Collection<String> issuesFrom, Collection<String> issuesTo);

    void auditWebLinkingChanged(GProperties gitRepository, WebLink from, WebLink to);

    void auditRepositoryResetIndex(GitManager gitManager);

    /**
     * export is true for a bulk export and false for a bulk import.
     */
    void auditBulkChangeOperation(boolean export);
}
