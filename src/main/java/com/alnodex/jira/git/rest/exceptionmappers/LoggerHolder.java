/*
 * Holds the single logger the exception mappers share and writes each reported exception, with its
 * stack trace, at error level under a fixed message.
 */
package com.alnodex.jira.git.rest.exceptionmappers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class LoggerHolder {
    private static final Logger logger = LoggerFactory.getLogger(LoggerHolder.class);

    private LoggerHolder() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    static void logErrorForAdmin(Throwable ex) {
        logger.error("REST API has thrown exception.", ex);
    }
}
