/*
 * Upgrade task for model version 2 that copies pull request entries and their review comments from
 * the old tables into the V2 tables. For each old pull request it builds a column-to-value map and
 * creates the V2 row. It then copies every review comment whose PULL_REQUEST_ID matches the old
 * id, pointing each copy at the new row's id. Afterwards it asks the injected index manager to
 * drop the index info stored under the old id. The old rows stay in place.
 */
package com.alnodex.jira.git.ao.upgrade.v2;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.alnodex.jira.git.ao.model.PullRequestEntry;
import com.alnodex.jira.git.ao.model.PullRequestEntryV2;
import com.alnodex.jira.git.ao.model.ReviewComment;
import com.alnodex.jira.git.ao.model.ReviewCommentV2;
import com.alnodex.jira.git.services.indexer.bbbpullrequests.PullRequestInfoIndexManager;
import com.google.common.collect.ImmutableMap;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies the content of the tables PullRequestEntry and ReviewComment
 * into the tables PullRequestEntryV2 and ReviewCommentV2.
 */
public class PullRequestUpgradeV2 implements ActiveObjectsUpgradeTask {

    private static final Logger log = LoggerFactory.getLogger(PullRequestUpgradeV2.class);

    /**
     * Supplied by the constructor and used only to remove index data keyed by old pull request
     * ids.
     */
    private final PullRequestInfoIndexManager pullRequestInfoIndexManager;

    public PullRequestUpgradeV2(PullRequestInfoIndexManager pullRequestInfoIndexManager) {
        this.pullRequestInfoIndexManager = pullRequestInfoIndexManager;
    }

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("2");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        log.info("Started PullRequest upgrade task: copying table content");

        // All four tables are migrated up front so the old ones can be read and the V2 ones
        // written in the same pass.
        ao.migrate(
                PullRequestEntry.class,
                ReviewComment.class,
                PullRequestEntryV2.class,
                ReviewCommentV2.class
        );

        long count = 0;
        for (PullRequestEntry oldPullRequestEntry : ao.find(PullRequestEntry.class)) {

            // Create the new PR entry
            ImmutableMap.Builder<String, Object> parameters = ImmutableMap.<String, Object>builder()
                    .put("CREATE_TIME", oldPullRequestEntry.getCreateTime())
                    .put("ISSUE_ID", oldPullRequestEntry.getIssueId())
                    .put("REPO_ID", oldPullRequestEntry.getRepoId())
                    .put("FROM_TYPE", oldPullRequestEntry.getFromType())
                    .put("FROM_REF", oldPullRequestEntry.getFrom())
                    .put("TO_TYPE", oldPullRequestEntry.getToType())
                    .put("TO_REF", oldPullRequestEntry.getTo())
                    .put("STATE", oldPullRequestEntry.getState())
                    .put("AUTHOR", oldPullRequestEntry.getAuthor());
            PullRequestEntryV2 pr = ao.create(PullRequestEntryV2.class, parameters.build());

            // Create entries for all review comments related to the given PR
            Query query = Query.select().where("PULL_REQUEST_ID = ?", oldPullRequestEntry.getID());
            for (ReviewComment oldReviewComment : ao.find(ReviewComment.class, query)) {
                // PULL_REQUEST_ID is remapped from the old id to the id generated for the new row,
                // e.g. old pull request 12 copied as V2 row 5 makes its comments point at 5.
                parameters = ImmutableMap.<String, Object>builder()
                        .put("AUTHOR", oldReviewComment.getAuthor())
                        .put("COMMENT_TEXT", oldReviewComment.getText())
                        .put("COMMENT_TIME", oldReviewComment.getTime())
                        .put("REPO_ID", oldReviewComment.getRepoId())
                        .put("COMMIT", oldReviewComment.getCommit())
                        .put("FILENAME", oldReviewComment.getFilename())
                        .put("OLD_LINE_NUMBER", oldReviewComment.getOldLineNumber())
                        .put("NEW_LINE_NUMBER", oldReviewComment.getNewLineNumber())
                        .put("PULL_REQUEST_ID", pr.getID());

                // The created issue id is optional, so it is added only when present, since the
                // builder would throw on a null value.
                if (oldReviewComment.getCreatedIssueId() != null) {
                    parameters.put("CREATED_ISSUE_ID", oldReviewComment.getCreatedIssueId());
                }

                ao.create(ReviewCommentV2.class, parameters.build());
            }

            // Reset the index info of the old PR entry
            try {
                // A failure here is logged and swallowed so that one index problem does not abort
                // the upgrade; the copy already made stays.
                pullRequestInfoIndexManager.removePullRequestInfo(oldPullRequestEntry.getID());
            } catch (Exception e) {
                log.error("Can't reset PR index", e);
            }
            // The count grows even when the index reset failed, so it counts copied pull requests.
            count++;
        }

        log.info("PullRequest upgrade task finished. Successful patched entities: {}", count);
    }

}
