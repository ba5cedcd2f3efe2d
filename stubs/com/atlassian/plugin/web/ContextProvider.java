/* Stand-in for the host API (web fragment context provider): only what the plug-in calls. */
package com.atlassian.plugin.web;

import java.util.Map;

/** Makes the context a web fragment is rendered with. */
public interface ContextProvider {
    /** @param params the parameters given to the provider in the plug-in descriptor */
    void init(Map<String, String> params);

    Map<String, Object> getContextMap(Map<String, Object> context);
}
