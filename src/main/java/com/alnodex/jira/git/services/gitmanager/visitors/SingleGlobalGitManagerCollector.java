/*
 * Narrows SingleGitManagerCollector to repositories flagged global. A null or false flag excludes
 * the manager before the parent's initialization check runs.
 */
package com.alnodex.jira.git.services.gitmanager.visitors;

import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.gitmanager.SubGitManager;

public class SingleGlobalGitManagerCollector extends SingleGitManagerCollector {

    @Override
    public void visit(SingleGitManager gitManager) {
        if (!Boolean.TRUE.equals(gitManager.isGlobal())) {
            return;
        }
        super.visit(gitManager);
    }

    @Override
    public void visit(SubGitManager gitManager) {
        // Sub repositories are filtered by their own global flag, the same way as single ones.
        if (!Boolean.TRUE.equals(gitManager.isGlobal())) {
            return;
        }
        super.visit(gitManager);
    }
}
