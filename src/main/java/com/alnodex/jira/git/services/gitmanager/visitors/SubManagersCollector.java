/*
 * Gathers the SubGitManager instances that pass a caller-supplied predicate during a visitor walk.
 * Single and aggregated managers are ignored, and the aggregated visit does not descend into its
 * repositories.
 */
package com.alnodex.jira.git.services.gitmanager.visitors;

import com.alnodex.jira.git.services.gitmanager.AggregatedGitManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.gitmanager.SubGitManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class SubManagersCollector implements Visitor {
    private final Predicate<SubGitManager> filter;
    private final List<SubGitManager> collection = new ArrayList<>();

    public SubManagersCollector(Predicate<SubGitManager> filter) {
        this.filter = filter;
    }

    @Override
    public void visit(SingleGitManager gitManager) {
    }

    @Override
    public void visit(AggregatedGitManager gitManager) {
    }

    @Override
    public void visit(SubGitManager gitManager) {
        if (filter.test(gitManager))
            collection.add(gitManager);
    }

    /**
     * Returns the live backing list, not a copy, and the same list on every call; a manager
     * visited twice is added twice.
     */
    public List<SubGitManager> getResult() {
        return collection;
    }
}
