/*
 * Builds the trigger service only when automation is switched on in the global settings and the
 * automation plugin is enabled; otherwise callers receive null and must check for it.
 */
package com.alnodex.jira.git.services.automation;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.component.ComponentAccessor;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;

import javax.annotation.Nullable;

public class AutomationTriggersHiveFactoryImpl implements AutomationTriggersHiveFactory {

    private static final String A4J_PLUGIN_KEY = "com.codebarrel.addons.automation";

    private final EventPublisher eventPublisher;
    private final GlobalSettingsManager globalSettingsManager;


    public AutomationTriggersHiveFactoryImpl(EventPublisher eventPublisher,
                                             GlobalSettingsManager globalSettingsManager) {
        this.eventPublisher = eventPublisher;
        this.globalSettingsManager = globalSettingsManager;
    }


    @Nullable
    @Override
    public AutomationTriggersHive getService() {
        // A fresh instance is created on every call, and the setting and plugin state are read
        // again each time.
        return isAutomationEnabled()
                ? new AutomationTriggersHive(eventPublisher)
                : null;
    }


    private boolean isAutomationEnabled() {
        // A null setting counts as off; the plugin lookup runs only when the setting is true.
        return Boolean.TRUE.equals(globalSettingsManager.getAutomationForJira()) && isA4JPluginEnabled();
    }


    /*package*/ static boolean isA4JPluginEnabled() {
        return ComponentAccessor.getPluginAccessor().isPluginEnabled(A4J_PLUGIN_KEY);
    }

}
