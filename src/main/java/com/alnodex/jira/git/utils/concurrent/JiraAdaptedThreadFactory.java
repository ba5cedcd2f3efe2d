/*
 * Supplies threads that run each task inside Jira's thread-local context. wrap surrounds the task
 * with preCall and postCall. The marker subclass JiraAdaptedThread lets ExecutorManagerImpl reject
 * pools built with other factories.
 */
package com.alnodex.jira.git.utils.concurrent;

import com.atlassian.jira.util.thread.JiraThreadLocalUtil;
import com.atlassian.jira.util.thread.JiraThreadLocalUtilImpl;

import java.util.concurrent.ThreadFactory;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Creates threads that set up Jira's thread-local context before each task
 * (via {@link com.atlassian.jira.util.thread.JiraThreadLocalUtil}) and clean it up afterwards.
 */
public class JiraAdaptedThreadFactory implements ThreadFactory {

    public static class JiraAdaptedThread extends Thread {

        public JiraAdaptedThread(Runnable runnable) {
            super(runnable);
        }
    }

    public static final Logger log = LoggerFactory.getLogger(JiraAdaptedThreadFactory.class);

    private final JiraThreadLocalUtil jiraThreadLocalUtil = new JiraThreadLocalUtilImpl();

    @Override
    public Thread newThread(@Nonnull Runnable runnable) {

        return new JiraAdaptedThread(wrap(runnable));
    }

    private Runnable wrap(@Nonnull Runnable runnable) {

        return () -> {
            log.trace("Before jiraThreadLocalUtil.preCall();");
            // preCall runs before the try, so if it throws, postCall is skipped and the task never
            // runs.
            jiraThreadLocalUtil.preCall();
            try {
                try {
                    // Clears the SLF4J MDC that earlier tasks may have left on this reused thread;
                    // a failure here is only logged, so the task still runs.
                    MDC.clear();
                } catch (IllegalStateException e) {
                    log.warn("Can't clear logging context", e);
                }
                runnable.run();
            } finally {
                log.trace("Before jiraThreadLocalUtil.postCall();");
                // Runs in finally, so cleanup happens even when the task throws; the second
                // argument is a callback that logs an error.
                jiraThreadLocalUtil.postCall(org.apache.log4j.Logger.getLogger(JiraAdaptedThreadFactory.class),
                        () -> log.error("Jira didn't clean up the local context for a separated thread properly."));
            }
        };
    }
}
