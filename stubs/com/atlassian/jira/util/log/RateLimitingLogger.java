/* Stand-in for the host API (logger that drops repeated messages): only what the plug-in calls. */
package com.atlassian.jira.util.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Logs at most one message a second; the ones in between are counted and the count logged with the next. */
public class RateLimitingLogger {
    private static final long INTERVAL_MILLIS = 1000;

    private final Logger logger;
    private long lastLogged;
    private int dropped;

    public RateLimitingLogger(Class<?> type) {
        this.logger = LoggerFactory.getLogger(type);
    }

    public void error(String message, Object arg) {
        int droppedBefore;
        synchronized (this) {
            long now = System.currentTimeMillis();
            if (now - lastLogged < INTERVAL_MILLIS) {
                dropped++;
                return;
            }
            lastLogged = now;
            droppedBefore = dropped;
            dropped = 0;
        }
        if (droppedBefore > 0) {
            logger.error("{} similar messages were left out", droppedBefore);
        }
        logger.error(message, arg);
    }
}
