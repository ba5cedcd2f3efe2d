/* Stand-in for the host API (set-up and clean-up of host thread state): only what the plug-in calls. */
package com.atlassian.jira.util.thread;

import org.apache.log4j.Logger;

public interface JiraThreadLocalUtil {
    /** Run at the start of work on a thread the host did not start. */
    void preCall();

    /** Run at the end of that work; calls the callback when host thread state was left behind. */
    void postCall(Logger log, WarningCallback warningCallback);

    interface WarningCallback {
        void onOpenThreadState();
    }
}
