/*
 * Visitor that collects every manager, whether single, sub or aggregated, that fails the
 * registry's INITIALIZED_REPOSITORY check. This is the inverse of the filter the other collectors
 * apply. Results are read from getResult after visiting.
 */
package com.alnodex.jira.git.services.gitmanager.visitors;

import com.alnodex.jira.git.services.gitmanager.AggregatedGitManager;
import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.gitmanager.GitManagerRegistryImpl;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.gitmanager.SubGitManager;

import java.util.ArrayList;
import java.util.List;

public class HalfInitializedGitManagerCollector implements Visitor {

    private final List<GitManager> collection = new ArrayList<>();

    public HalfInitializedGitManagerCollector() {
    }

    @Override
    public void visit(SingleGitManager gitManager) {
        if (!GitManagerRegistryImpl.INITIALIZED_REPOSITORY.test(gitManager)) {
            collection.add(gitManager);
        }
    }

    @Override
    public void visit(SubGitManager gitManager) {
        // Same test as for single managers, so a sub repository is collected on its own, apart
        // from its tracked folder's state.
        if (!GitManagerRegistryImpl.INITIALIZED_REPOSITORY.test(gitManager)) {
            collection.add(gitManager);
        }
    }

    @Override
    public void visit(AggregatedGitManager aggregatedGitManager) {
        if (!GitManagerRegistryImpl.INITIALIZED_REPOSITORY.test(aggregatedGitManager)) {
            collection.add(aggregatedGitManager);
        }
    }

    public List<GitManager> getResult() {
        // The list keeps visit order and holds a manager twice if it is visited twice.
        return collection;
    }
}
