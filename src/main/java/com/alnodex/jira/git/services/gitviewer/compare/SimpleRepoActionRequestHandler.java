/*
 * Request handler whose doExecute skips loading branch and tag lists, so getBranches and getTags
 * stay null. Validation, redirects and history recording are inherited unchanged.
 */
package com.alnodex.jira.git.services.gitviewer.compare;

import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.utils.GitKrakenUtils;

public class SimpleRepoActionRequestHandler extends RepoActionRequestHandler {

    public SimpleRepoActionRequestHandler(GitKrakenUtils gitKrakenUtils, MultipleGitRepositoryManager multipleGitManager, Integer repoId, String branchName, String tagName, String commitId) {
        super(gitKrakenUtils, multipleGitManager, repoId, branchName, tagName, commitId);
    }

    @Override
    protected void calcBranchesAndTags() {
        //do nothing
    }
}
