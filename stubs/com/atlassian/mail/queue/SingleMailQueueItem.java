/* Stand-in for the host API (single mail queue item): only what the plug-in calls. */
package com.atlassian.mail.queue;

import com.atlassian.mail.Email;

import java.util.Objects;

/** A queue item that sends one mail. */
public class SingleMailQueueItem implements MailQueueItem {
    private final Email email;

    public SingleMailQueueItem(Email email) {
        this.email = Objects.requireNonNull(email, "email");
    }

    public Email getEmail() {
        return email;
    }
}
