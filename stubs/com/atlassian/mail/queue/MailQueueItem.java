/* Stand-in for the host API (mail queue item): only what the plug-in calls. */
package com.atlassian.mail.queue;

/** Something the mail queue sends. */
public interface MailQueueItem {
}
