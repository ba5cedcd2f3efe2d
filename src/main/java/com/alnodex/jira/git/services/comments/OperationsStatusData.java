/*
 * Result of checking whether a pull request operation is possible. Each factory sets either the
 * possible state or one Reason with its context: issue key, pull request id and acceptable
 * statuses. The constructor derives the issue link HTML from the key, and getReasonMsg maps the
 * reason to a localized message. Objects are returned to clients via JAXB through their public
 * getters.
 */
package com.alnodex.jira.git.services.comments;

import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.JiraKeyUtils;
import com.alnodex.jira.git.exceptions.internal.InternalGitPluginErrorException;

import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.apache.commons.lang.StringUtils;

@XmlAccessorType(XmlAccessType.PUBLIC_MEMBER)
public class OperationsStatusData
{
    public static final String COMMA_SEPARATOR = ", ";

    public enum Reason
    {
        OPEN_FOR_COMPARE_PARAMS,
        OPEN_FOR_ISSUE,
        ISSUE_STATUS_REQUIRED_RESOLVED_STATUS,
        ISSUE_STATUS_REQUIRED_SPECIFIC_STATUS,
        BRANCH_DELETED,
        GIT_VIEWER_DISABLED,
        PULL_REQUEST_CREATION_DISABLED
    }

    /**
     * The only possible state; it has no reason, no key and no link, so getReasonMsg returns null
     * for it.
     */
    public static OperationsStatusData createPossible()
    {
        return new OperationsStatusData(true, null, null, null);
    }

    public static OperationsStatusData createImpossibleForCompareParams(PullRequestData request)
    {
        return new OperationsStatusData(false, Reason.OPEN_FOR_COMPARE_PARAMS, request.getIssueKey(), request.getId());
    }

    public static OperationsStatusData createImpossibleToOpenSecondForIssue(String reasonIssueKey, int reasonPullRequestId)
    {
        return new OperationsStatusData(false, Reason.OPEN_FOR_ISSUE, reasonIssueKey, reasonPullRequestId);
    }

    public static OperationsStatusData createImpossibleRequiredResolvedIssueStatus(String reasonIssueKey)
    {
        return new OperationsStatusData(false, Reason.ISSUE_STATUS_REQUIRED_RESOLVED_STATUS, reasonIssueKey, null);
    }

    /**
     * Joins the statuses with ", ". For example, a set {Open, In Progress} gives "Open, In
     * Progress", in the set's iteration order.
     */
    public static OperationsStatusData createImpossibleRequiredStecificIssueStatus(String reasonIssueKey, Set<String> acceptableStatuses)
    {
        OperationsStatusData res = new OperationsStatusData(false, Reason.ISSUE_STATUS_REQUIRED_SPECIFIC_STATUS, reasonIssueKey, null);
        res.acceptableStatuses = StringUtils.join(acceptableStatuses, COMMA_SEPARATOR);
        return res;
    }

    public static OperationsStatusData createBranchDeleted(String reasonIssueKey)
    {
        return new OperationsStatusData(false, Reason.BRANCH_DELETED, reasonIssueKey, null);
    }

    public static OperationsStatusData createGitViewerDisabled(String reasonIssueKey)
    {
        return new OperationsStatusData(false, Reason.GIT_VIEWER_DISABLED, reasonIssueKey, null);
    }

    public static OperationsStatusData createPullreqCreationDisabled(String reasonIssueKey)
    {
        return new OperationsStatusData(false, Reason.PULL_REQUEST_CREATION_DISABLED, reasonIssueKey, null);
    }

    private final boolean possibleToOpen;
    private final Reason reason;
    private final String reasonIssueKey;
    /**
     * Derived in the constructor from reasonIssueKey; null when there is no key.
     */
    private final String reasonIssueLinkHtml;
    private final Integer reasonPullRequestId;
    /**
     * Non-final because only createImpossibleRequiredStecificIssueStatus sets it after
     * construction; it stays null for every other factory.
     */
    private String acceptableStatuses;

    private OperationsStatusData(boolean possibleToOpen, Reason reason, String reasonIssueKey, Integer reasonPullRequestId)
    {
        this.possibleToOpen = possibleToOpen;
        this.reason = reason;
        this.reasonIssueKey = reasonIssueKey;
        this.reasonIssueLinkHtml = (reasonIssueKey == null ? null : JiraKeyUtils.linkBugKeys(reasonIssueKey));
        this.reasonPullRequestId = reasonPullRequestId;
    }

    public boolean isPossibleToOpen()
    {
        return possibleToOpen;
    }

    public Reason getReason()
    {
        return reason;
    }

    public String getReasonIssueKey()
    {
        return reasonIssueKey;
    }

    public String getReasonIssueLinkHtml()
    {
        return reasonIssueLinkHtml;
    }

    public Integer getReasonPullRequestId()
    {
        return reasonPullRequestId;
    }

    public String getAcceptableStatuses()
    {
        return acceptableStatuses;
    }

    /**
     * Picks the i18n key by reason and passes the context it needs. For example, the
     * specific-status message gets the joined status list, and the open-for cases get the issue
     * key and an empty string as a second argument.
     */
    public String getReasonMsg(I18nHelper i18n)
    {
        if (reason == null)
        {
            return null;
        }

        switch (reason)
        {
            case ISSUE_STATUS_REQUIRED_RESOLVED_STATUS:
                return i18n.getText("bbb.gp.gitviewer.control-pull-request.error.html.issue-state.needs-resolved-status");

            case ISSUE_STATUS_REQUIRED_SPECIFIC_STATUS:
                return i18n.getText("bbb.gp.gitviewer.control-pull-request.error.html.issue-state.needs-specific-status",
                    acceptableStatuses);

            case OPEN_FOR_COMPARE_PARAMS:
                return i18n.getText("bbb.gp.gitviewer.control-pull-request.error.text.open-for-compare-params", reasonIssueKey, "");

            case OPEN_FOR_ISSUE:
                return i18n.getText("bbb.gp.gitviewer.control-pull-request.error.text.open-for-issue", reasonIssueKey, "");

            case BRANCH_DELETED:
                return i18n.getText("bbb.gp.gitviewer.control-pull-request.error.branch-deleted", reasonIssueKey);

            case GIT_VIEWER_DISABLED:
                return i18n.getText("bbb.gp.gitviewer.control-pull-request.error.gitviewer-disabled", reasonIssueKey);

            case PULL_REQUEST_CREATION_DISABLED:
                return i18n.getText("bbb.gp.gitviewer.control-pull-request.error.pullreq-creation-disabled", reasonIssueKey);

            // Reached only by a Reason value that has no case above, so a new enum constant needs
            // a case here.
            default:
                throw new InternalGitPluginErrorException("Internal error. Unknown OperationsStatusData");
        }
    }

}
