/*
 * Visitor that gathers initialized single and sub repositories into one list of SingleGitManager.
 * It skips tracked folders and any manager that fails the registry's INITIALIZED_REPOSITORY check.
 * Subclasses can narrow the selection by overriding the visit methods and calling through.
 */
package com.alnodex.jira.git.services.gitmanager.visitors;

import com.alnodex.jira.git.services.gitmanager.AggregatedGitManager;
import com.alnodex.jira.git.services.gitmanager.GitManagerRegistryImpl;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.gitmanager.SubGitManager;

import java.util.ArrayList;
import java.util.List;

public class SingleGitManagerCollector implements Visitor {

    private final List<SingleGitManager> collection = new ArrayList<>();

    public SingleGitManagerCollector() {
        super();
    }

    @Override
    public void visit(SingleGitManager gitManager) {
        if (GitManagerRegistryImpl.INITIALIZED_REPOSITORY.test(gitManager)) {
            collection.add(gitManager);
        }
    }

    @Override
    public void visit(SubGitManager gitManager) {
        if (GitManagerRegistryImpl.INITIALIZED_REPOSITORY.test(gitManager)) {
            collection.add(gitManager);
        }
    }

    @Override
    public void visit(AggregatedGitManager gitManager) {
        // No-op
    }

    public List<SingleGitManager> getResult() {
        // Returns the live list rather than a copy.
        return collection;
    }
}
