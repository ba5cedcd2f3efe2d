/* Stand-in for the host API (web fragment condition): only what the plug-in calls. */
package com.atlassian.plugin.web;

import java.util.Map;

/** Decides whether a web fragment is shown. */
public interface Condition {
    /** @param params the parameters given to the condition in the plug-in descriptor */
    void init(Map<String, String> params);

    boolean shouldDisplay(Map<String, Object> context);
}
