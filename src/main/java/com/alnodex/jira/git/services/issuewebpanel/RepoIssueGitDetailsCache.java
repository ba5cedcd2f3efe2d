/*
 * Declares a per-repository cache for tag topologies, tag results and branch details. Tag and
 * branch lookups take a repository id plus an update id, while topologies take only the repository
 * id and can be replaced or removed one repository at a time. Branch and tag entries can be
 * cleared only as a whole, through the reset methods.
 */
package com.alnodex.jira.git.services.issuewebpanel;

import com.alnodex.jira.git.rest.issuewebpanel.BranchInfo;
import com.alnodex.jira.git.rest.issuewebpanel.TagsInfoInternal;
import com.alnodex.jira.git.services.tags.TagsTopology;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface RepoIssueGitDetailsCache {

    @Nullable
    TagsTopology getTagsTopology(Integer repositoryId);

    void putTagsTopology(Integer repositoryId, @Nonnull TagsTopology tagsTopology);

    void invalidateTagsTopology(Integer repositoryId, @Nonnull TagsTopology tagsTopology);

    void removeTagsTopology(Integer repositoryId);

    TagsInfoInternal getTags(Integer repositoryId, Long updateId, Set<String> jiraIssueKeys);

    void putTags(Integer repositoryId, Long updateId, Set<String> jiraIssueKeys, TagsInfoInternal info);

    BranchInfo getBranchInfo(Integer repositoryId, Long updateId, String branchName);

    void putBranchInfo(Integer repositoryId, Long updateId, String branchName, BranchInfo branchInfo);

    void resetBranchCache();

    void resetTagCache();
}
