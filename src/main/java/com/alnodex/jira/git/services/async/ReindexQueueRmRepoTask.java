/*
 * Queued task that removes one repository. The base class's run() first marks the queue item as
 * scanning with a start message that names the repo id. It then calls doRun, which passes the
 * queue item id, repo id and file flag to the repository manager's internal removal.
 */
package com.alnodex.jira.git.services.async;

import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.RepositoryStatusManager;
import com.alnodex.jira.git.utils.I18nManager;

import java.util.Locale;

public class ReindexQueueRmRepoTask extends ReindexQueueTask {
    private final int repoId;
    /**
     * Passed unchanged to the manager's removal call together with the repo id.
     */
    private final boolean includeFiles;
    private final MultipleGitRepositoryManager multipleGitRepositoryManager;


    public ReindexQueueRmRepoTask(String myQueueItemId, int repoId, boolean includeFiles,
                                  MultipleGitRepositoryManager multipleGitRepositoryManager, RepositoryStatusManager repositoryStatusManager, 
                                  I18nManager i18nManager, Locale locale) {
        super(myQueueItemId, repositoryStatusManager, i18nManager, locale);
        this.repoId = repoId;
        this.includeFiles = includeFiles;
        this.multipleGitRepositoryManager = multipleGitRepositoryManager;
    }

    @Override
    public String getLogMsgOnStart(I18nManager i18nManager, Locale locale) {
        return i18nManager.getText(locale, "bbb.gp.rm.task.started", String.valueOf(repoId));
    }

    @Override
    public String getLogMsgOnEnd(I18nManager i18nManager, Locale locale) {
        // Returning null makes the base run() skip adding a finish message to the queue item.
        return null;
    }

    @Override
    public void doRun() {
        multipleGitRepositoryManager.removeRepositoryInternal(myQueueItemId, repoId, includeFiles);
    }

    @Override
    public boolean ignoreDbErrorsForStatus() {
        // Opts this task into the base class's documented rule of ignoring DB errors when its
        // status is set.
        return true;
    }
}
