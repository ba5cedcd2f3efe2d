/*
 * Maps a commit's smart-commit registration to the result name shown in views, treating a missing
 * registration or result as NOT_PROCESSED.
 */
package com.alnodex.jira.git.services.smartcommits;

import com.alnodex.jira.git.ao.model.SCRegistration;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;

public class SmartCommitsUtil {

    public static String getSmartCommitResultForView(SingleGitManager repository, SCRegistration smartCommit) {
        SCRegistration.Result smartCommitResult = smartCommit != null && smartCommit.getResult() != null ? smartCommit.getResult() : SCRegistration.Result.NOT_PROCESSED;
        // While the repository has smart commits off, NOT_DETECTED is shown as IGNORED; every
        // other result is shown unchanged.
        if (!Boolean.TRUE.equals(repository.isSmartCommitsEnabled()) && smartCommitResult == SCRegistration.Result.NOT_DETECTED) {
            smartCommitResult = SCRegistration.Result.IGNORED;
        }
        return smartCommitResult.name();
    }
}
