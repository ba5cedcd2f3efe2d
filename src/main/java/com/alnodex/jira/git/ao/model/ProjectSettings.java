/*
 * Active Objects table ProjectSettings holding per-project switches for the code review, commits
 * and roll-up issue tabs, found through the indexed project id.
 */
package com.alnodex.jira.git.ao.model;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Preload
@Table("ProjectSettings")
public interface ProjectSettings extends Entity {

    void setProjectId(Long projectId);

    @Indexed
    Long getProjectId();

    /**
     * The tab flags are nullable Booleans, so callers must handle null as well as true and false.
     */
    void setShowCodeReviewIssueTab(Boolean showCodeReviewIssueTab);
    Boolean getShowCodeReviewIssueTab();

    void setShowCommitsIssueTab(Boolean showCommitsIssueTab);
    Boolean getShowCommitsIssueTab();

    void setShowRollUpIssueTab(Boolean showRollUpIssueTab);
    Boolean getShowRollUpIssueTab();
}
