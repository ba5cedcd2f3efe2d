/*
 * Holds no fields, so every answer is fixed and never depends on the arguments or on earlier
 * calls; any instance can serve any repository, and callers get null from each string method as
 * the sign that there is no link to show.
 */
package com.alnodex.jira.git.services.weblinks.linkrenderer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.eclipse.jgit.diff.DiffEntry;

/**
 * Renderer of a repository without web linking: there are no links, so every method answers
 * null (or false).
 */
public class NullLinkRenderer implements WebLinkRenderer {

    @Override
    public String getRevisionLinkHtml(LinkRendererCommit revision, String serviceName) {
        return null;
    }

    @Override
    public String getRevisionLink(@Nonnull String revision, @Nullable String branch) {
        return null;
    }

    /**
     * No web link template type applies, so the type is null just like the name.
     */
    @Override
    public String getType() {
        return null;
    }

    /**
     * False here tells a caller that no change path link can be built for this diff entry,
     * whatever its change type.
     */
    @Override
    public boolean hasChangePathFormat(DiffEntry diffEntry) {
        return false;
    }

    @Override
    public String getChangePathLinkHtml(LinkRendererCommit revision, DiffEntry diffEntry, Integer lineNumber) {
        return null;
    }

    @Override
    public String getCopySrcLinkHtml(LinkRendererCommit revision, DiffEntry diffEntry) {
        return null;
    }

    @Override
    public String getMergeRequestLinkHtml(String mergeRequestId) {
        return null;
    }

    @Override
    public String getBranchLinkHtml(String branchName) {
        return null;
    }

    @Override
    public String getName() {
        return null;
    }
}
