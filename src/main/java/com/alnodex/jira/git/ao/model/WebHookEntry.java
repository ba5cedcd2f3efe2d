/*
 * Active Objects entity for webhook settings whose primary key is the Type enum, so each type has
 * at most one row. With REINDEX as the only constant, the table holds at most one row.
 */
package com.alnodex.jira.git.ao.model;

import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.PrimaryKey;

@Preload
public interface WebHookEntry extends RawEntity<WebHookEntry.Type> {

    @PrimaryKey
    Type getType();

    void setType(Type type);

    boolean isEnabled();

    void setEnabled(boolean enabled);

    String getSecretKey();

    void setSecretKey(String secretKey);

    int getSleepingTime();

    void setSleepingTime(int sleepingTime);

    boolean getIgnoreUnmatchingWebhooks();

    void setIgnoreUnmatchingWebhooks(boolean ignoreUnmatchingWebhooks);

    enum Type {
        REINDEX
    }
}
