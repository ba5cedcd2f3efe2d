/*
 * Supplies the automation trigger service; the result may be null.
 */
package com.alnodex.jira.git.services.automation;

import javax.annotation.Nullable;

public interface AutomationTriggersHiveFactory {

    @Nullable
    AutomationTriggersHive getService();

}
