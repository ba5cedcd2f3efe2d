/*
 * Base for runnable tasks tied to one reindex queue item. run() sets the item's status to SCANNING
 * as main node, using the subclass's start message, and then calls the subclass's doRun. After
 * that it adds the subclass's end message to the same item, but only when that message is not
 * null.
 */
package com.alnodex.jira.git.services.async;

import com.alnodex.jira.git.services.gitmanager.RepositoryStatus;
import com.alnodex.jira.git.services.gitmanager.RepositoryStatusManager;
import com.alnodex.jira.git.utils.I18nManager;

import java.util.Locale;

public abstract class ReindexQueueTask implements Runnable {

    protected final RepositoryStatusManager repositoryStatusManager; 
    protected final I18nManager i18nManager;
    protected final Locale locale;
    protected final String myQueueItemId;
    
    protected ReindexQueueTask(String myQueueItemId, RepositoryStatusManager repositoryStatusManager,
                            I18nManager i18nManager, Locale locale) {
        this.repositoryStatusManager = repositoryStatusManager;
        this.i18nManager = i18nManager;
        this.locale = locale;
        this.myQueueItemId = myQueueItemId;
    }

    /** Ignores all DB errors when setting the status. Use with care! */
    public abstract boolean ignoreDbErrorsForStatus();

    protected abstract String getLogMsgOnStart(I18nManager i18nManager, Locale locale);

    protected abstract String getLogMsgOnEnd(I18nManager i18nManager, Locale locale);

    public abstract void doRun();

    @Override
    public void run() {
        // The start message is built and stored before any work begins, so the item shows SCANNING
        // for the whole of doRun.
        repositoryStatusManager.setRepositoryStatusAsMainNode(myQueueItemId, RepositoryStatus.Type.SCANNING, getLogMsgOnStart(i18nManager, locale));

        // No try/finally guards this call, so an exception from doRun propagates out of run() and
        // the end message is never added.
        doRun();

        String finishMsg = getLogMsgOnEnd(i18nManager, locale);
        if (finishMsg != null)
            repositoryStatusManager.addMessageToReindexQueueItem(myQueueItemId, finishMsg);
    }


}
