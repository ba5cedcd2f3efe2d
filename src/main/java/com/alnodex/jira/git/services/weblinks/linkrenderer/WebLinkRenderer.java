package com.alnodex.jira.git.services.weblinks.linkrenderer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.eclipse.jgit.diff.DiffEntry;

/**
 * Builds links to an external repository viewer for commits, changed files, merge requests and
 * branches.
 */
public interface WebLinkRenderer {

    /**
     * Return web link to commit as an HTML anchor.
     *
     */
    String getRevisionLinkHtml(LinkRendererCommit revision, String serviceName);

    /**
     * Return web link to commit.
     *
     */
    String getRevisionLink(@Nonnull String revision, @Nullable String branch);

    /**
     * Type of the configured link set; the serializer writes it next to the name.
     */
    String getType();

    /**
     * Returns whether a link format is configured for the change type of the given entry
     *
     */
    boolean hasChangePathFormat(DiffEntry diffEntry);

    /**
     * Return web link for a changed path, according to its change type.
     *
     */
    String getChangePathLinkHtml(LinkRendererCommit revision, DiffEntry diffEntry, Integer lineNumber);

    /**
     * Returns a snippet of HTML to link a changed file to the copy/rename source
     *
     */
    String getCopySrcLinkHtml(LinkRendererCommit revision, DiffEntry diffEntry);

    /**
     * Returns a snippet of HTML to link a merge request
     *
     */
    String getMergeRequestLinkHtml(String mergeRequestId);

    /**
     * Returns a snippet of HTML to link a branch
     *
     */
    String getBranchLinkHtml(String branchName);

    /**
     * Return name (display purpose)
     *
     */
    String getName();
}
