/*
 * Declares one visit overload per GitManager kind, plus a default that hands this visitor to each
 * manager of a collection through accept, in iteration order; an empty collection does nothing.
 */
package com.alnodex.jira.git.services.gitmanager.visitors;

import com.alnodex.jira.git.services.gitmanager.AggregatedGitManager;
import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.gitmanager.SubGitManager;

import java.util.Collection;

public interface Visitor {
    default void visit(Collection<? extends GitManager> managers) {
        for (GitManager manager : managers) {
            manager.accept(this);
        }
    }

    void visit(SingleGitManager gitManager);

    void visit(SubGitManager gitManager);

    void visit(AggregatedGitManager gitManager);
}
