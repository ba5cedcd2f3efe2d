/* Stand-in for the host API (start notification): only what the plug-in calls. */
package com.atlassian.sal.api.lifecycle;

/** A component the host tells when the application has started. */
public interface LifecycleAware {
    void onStart();
}
