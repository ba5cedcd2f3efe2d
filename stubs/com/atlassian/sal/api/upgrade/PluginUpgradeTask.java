/* Stand-in for the host API (plug-in upgrade task): only what the plug-in calls. */
package com.atlassian.sal.api.upgrade;

import com.atlassian.sal.api.message.Message;

import java.util.Collection;

/** An upgrade step the host runs once, when its build number is above the stored one. */
public interface PluginUpgradeTask {
    int getBuildNumber();

    String getShortDescription();

    /** @return messages on failure, or null or empty on success */
    Collection<Message> doUpgrade() throws Exception;

    String getPluginKey();
}
