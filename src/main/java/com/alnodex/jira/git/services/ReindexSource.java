/*
 * Labels the cause of a reindex. The first five constants are root causes, and each later one maps
 * to one of those roots, so related causes can be grouped together.
 */
package com.alnodex.jira.git.services;

import com.alnodex.jira.git.exceptions.internal.InternalGitPluginErrorException;

import java.util.Arrays;

import javax.annotation.Nonnull;

public enum ReindexSource {
    MANUAL(null),
    PERIODIC_JOB(null),
    WEB_HOOK(null),
    BRANCH_OPERATION(null),
    INITIAL_REINDEX(null),

    ON_RESET_REPOSITORY(MANUAL),
    PULL_REQUEST_OPERATION(BRANCH_OPERATION),
    COMMIT_OPERATION(BRANCH_OPERATION),
    REPOSITORY_UPDATE(BRANCH_OPERATION),
    TAGS_RECALCULATION(BRANCH_OPERATION),
    ;

    ReindexSource baseReindexSource;

    ReindexSource(ReindexSource baseReindexSource){
        this.baseReindexSource = baseReindexSource;
    }

    @Nonnull
    public ReindexSource getTrigger(){
        // Maps a constant to its root cause. For example, COMMIT_OPERATION gives BRANCH_OPERATION,
        // and MANUAL gives itself.
        return baseReindexSource == null ? this : baseReindexSource;
    }

    public ReindexSource[] getSimilarTriggers(){
        // Only root constants are accepted. Calling this on a derived constant always throws.
        if (baseReindexSource != null) throw new InternalGitPluginErrorException("Internal error. Unknown base ReindexSource " + name());
        // Returns the root together with every constant based on it. For example, MANUAL yields
        // MANUAL and ON_RESET_REPOSITORY.
        return Arrays.stream(ReindexSource.values())
                .filter(reindexSource -> reindexSource == this || reindexSource.baseReindexSource == this)
                .toArray(ReindexSource[]::new);
    }
}
