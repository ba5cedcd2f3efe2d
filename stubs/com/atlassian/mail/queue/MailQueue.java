/* Stand-in for the host API (mail queue): only what the plug-in calls. */
package com.atlassian.mail.queue;

/** Sends queued mail in the background. */
public interface MailQueue {
    void addItem(MailQueueItem item);
}
