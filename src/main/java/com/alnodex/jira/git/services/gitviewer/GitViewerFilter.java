package com.alnodex.jira.git.services.gitviewer;

import com.alnodex.jira.git.services.gitmanager.GitManager;

import java.util.function.Predicate;

/**
 *  GitViewerFilter will return true for all repositories that can be shown in the Repository Browser. It is based on
 * the following assumptions:
 *
 * 1. The repository is enabled (it is not disabled)
 * 2. The repository is not hidden in the Repository Browser
 * 3. The repository is active
 *
 */
public final class GitViewerFilter implements Predicate<GitManager> {
    /**
     * Stateless shared instance. The constructor is private, so this is the only instance.
     */
    public static final Predicate<GitManager> INSTANCE = new GitViewerFilter();

    private GitViewerFilter() {}

    @Override
    public boolean test( GitManager repo ) {
        // Rejects null. A null viewer-enabled flag counts as disabled. The checks short-circuit,
        // so isActive is called only on repositories that passed the earlier checks.
        return repo != null && !repo.isDisabled() && Boolean.TRUE.equals(repo.isGitViewerEnabled()) && repo.isActive();
    }
}
