/* Stand-in for the host API (set-up and clean-up of host thread state): only what the plug-in calls. */
package com.atlassian.jira.util.thread;

import org.apache.log4j.Logger;
import webwork.action.ServletActionContext;

/** The host thread state is the request of the action context. */
public class JiraThreadLocalUtilImpl implements JiraThreadLocalUtil {
    public JiraThreadLocalUtilImpl() {
    }

    @Override
    public void preCall() {
        ServletActionContext.setRequest(null);
        ServletActionContext.setResponse(null);
    }

    @Override
    public void postCall(Logger log, WarningCallback warningCallback) {
        if (ServletActionContext.getRequest() != null || ServletActionContext.getResponse() != null) {
            log.warn("Request state left on thread " + Thread.currentThread().getName());
            if (warningCallback != null) {
                warningCallback.onOpenThreadState();
            }
            ServletActionContext.setRequest(null);
            ServletActionContext.setResponse(null);
        }
    }
}
