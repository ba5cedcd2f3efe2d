/* Stand-in for the host API (static component registry): only what the plug-in calls. */
package com.atlassian.jira.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.webresource.WebResourceManager;

/**
 * Registry of the components by type. The host registers its services and the plug-in's own
 * components here; the getters look them up.
 */
public final class ComponentAccessor {
    private static final Map<Class<?>, Object> COMPONENTS = new ConcurrentHashMap<>();

    private ComponentAccessor() {
    }

    /** Registers a component under the type it is looked up by; null removes the entry. */
    public static <T> void register(Class<T> type, T component) {
        if (component == null) {
            COMPONENTS.remove(type);
        } else {
            COMPONENTS.put(type, component);
        }
    }

    /** The component registered under the type, else any registered component of that type, else null. */
    public static <T> T getComponent(Class<T> type) {
        Object component = COMPONENTS.get(type);
        if (component == null) {
            for (Object candidate : COMPONENTS.values()) {
                if (type.isInstance(candidate)) {
                    component = candidate;
                    break;
                }
            }
        }
        return type.cast(component);
    }

    public static <T> T getOSGiComponentInstanceOfType(Class<T> type) {
        return getComponent(type);
    }

    public static ApplicationProperties getApplicationProperties() {
        return getComponent(ApplicationProperties.class);
    }

    public static JiraAuthenticationContext getJiraAuthenticationContext() {
        return getComponent(JiraAuthenticationContext.class);
    }

    public static PluginAccessor getPluginAccessor() {
        return getComponent(PluginAccessor.class);
    }

    public static WebResourceManager getWebResourceManager() {
        return getComponent(WebResourceManager.class);
    }
}
