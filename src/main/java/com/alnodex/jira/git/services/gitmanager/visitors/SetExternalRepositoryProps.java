/*
 * Visitor that pushes one external repository description into sub repositories only, while single
 * repositories and tracked folders ignore it. The same props object is handed to every sub manager
 * visited.
 */
package com.alnodex.jira.git.services.gitmanager.visitors;

import com.alnodex.jira.git.services.gitmanager.AggregatedGitManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.gitmanager.SubGitManager;
import com.alnodex.jira.git.services.integration.model.ExternalRepository;

public class SetExternalRepositoryProps implements Visitor {

    private final ExternalRepository externalRepositoryProps;

    public SetExternalRepositoryProps(ExternalRepository externalRepositoryProps) {
        this.externalRepositoryProps = externalRepositoryProps;
    }

    @Override
    public void visit(SingleGitManager gitManager) {
        // No-op
    }

    @Override
    public void visit(SubGitManager gitManager) {
        // The sub manager then updates its group, main branch and cached external id, and may
        // write the props into its root.
        gitManager.setExternalRepositoryProps(externalRepositoryProps);
    }

    @Override
    public void visit(AggregatedGitManager aggregatedGitManager) {
        // No-op
    }
}
