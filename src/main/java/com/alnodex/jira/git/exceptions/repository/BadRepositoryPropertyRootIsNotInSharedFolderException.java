/*
 * Exception for a repository root that lies outside the required folder. The static factory picks
 * one of two advice keys from the deployment flag and then throws. The advice text is formatted
 * from the chosen key, the offending path and the required folder. The message is the generic
 * update-repository error title.
 */
package com.alnodex.jira.git.exceptions.repository;

import com.alnodex.jira.git.exceptions.GitPluginException;

import javax.annotation.Nonnull;

public class BadRepositoryPropertyRootIsNotInSharedFolderException extends GitPluginException {

    private final String jiraSharedFolder;

    private final String adviceKey;

    private final String inPath;

    /**
     * Always throws; picks the advice key for Jira home or shared home depending on the deployment type.
     */
    public static BadRepositoryPropertyRootIsNotInSharedFolderException makeException(
            boolean isDataCenter,
            String rootFromProps,
            String jiraSharedFolder) {
        // A non-Data Center deployment selects the Jira home key. For example, isDataCenter=false
        // with root /data/repo throws with that key and /data/repo as inPath.
        if (!isDataCenter) {
            throw new BadRepositoryPropertyRootIsNotInSharedFolderException(
                    "git.update-sub-repository.error.root-is-not-in-jira-home",
                    rootFromProps,
                    jiraSharedFolder
            );
        } else {
            throw new BadRepositoryPropertyRootIsNotInSharedFolderException(
                    "git.update-sub-repository.error.root-is-not-in-jira-shared-home",
                    rootFromProps,
                    jiraSharedFolder
            );
        }
    }


    public BadRepositoryPropertyRootIsNotInSharedFolderException(
            String adviceKey,
            String inPath,
            String jiraSharedFolder) {
        this.adviceKey = adviceKey;
        this.inPath = inPath;
        this.jiraSharedFolder = jiraSharedFolder;
    }

    @Override
    public String getMessage() {
        return getText("git.update-repository.error.title");
    }

    @Nonnull
    @Override
    public String getAdvice() {
        // Arguments follow the constructor order, so the path fills the first placeholder and the
        // required folder fills the second.
        return getText(adviceKey, inPath, jiraSharedFolder);
    }

}
