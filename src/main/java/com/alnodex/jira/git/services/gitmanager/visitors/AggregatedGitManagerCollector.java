/*
 * Visitor that gathers initialized aggregated managers, optionally filtered by a predicate, and
 * skips single and sub managers. After visiting, getResult returns the accumulated list.
 */
package com.alnodex.jira.git.services.gitmanager.visitors;

import com.alnodex.jira.git.services.gitmanager.AggregatedGitManager;
import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.gitmanager.GitManagerRegistryImpl;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.gitmanager.SubGitManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

public class AggregatedGitManagerCollector implements Visitor {

    private final List<AggregatedGitManager> collection = new ArrayList<>();

    /**
     * Null means no filtering: every initialized aggregated manager is collected.
     */
    private final Predicate<GitManager> predicate;

    public AggregatedGitManagerCollector(@Nullable Predicate<GitManager> predicate) {
        this.predicate = predicate;
    }

    @Override
    public void visit(SingleGitManager gitManager) {
        // No-op
    }

    @Override
    public void visit(AggregatedGitManager gitManager) {
        // Ignore not initialized repositories
        if (!GitManagerRegistryImpl.INITIALIZED_REPOSITORY.test(gitManager)) {
            return;
        }
        if (predicate == null || predicate.test(gitManager)) {
            collection.add(gitManager);
        }
    }

    @Override
    public void visit(SubGitManager gitManager) {
        // No-op
    }

    public List<AggregatedGitManager> getResult() {
        // Returns the live internal list, so managers visited after this call still appear in it.
        return collection;
    }
}
