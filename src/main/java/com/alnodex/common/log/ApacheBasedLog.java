/*
 * Adapts a log4j Logger to the project's Log interface: every method passes its message and
 * optional throwable unchanged to the same-level call on the wrapped logger. Level filtering,
 * formatting and output therefore all come from the log4j configuration of that logger.
 */
package com.alnodex.common.log;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.log4j.Logger;

public class ApacheBasedLog implements Log {

    /**
     * Set once in the constructor and never replaced; all output goes through this one logger,
     * whose category is chosen by whoever builds it.
     */
    @Nonnull
    private final Logger log;

    public ApacheBasedLog(@Nonnull Logger log) {
        this.log = log;
    }

    public void trace(@Nullable Object message) {
        log.trace(message);
    }

    public void trace(@Nullable Object message, @Nullable Throwable t) {
        log.trace(message, t);
    }

    /**
     * Lets callers skip building costly trace messages when log4j would drop them anyway.
     */
    public boolean isTraceEnabled() {
        return log.isTraceEnabled();
    }

    public void debug(@Nullable Object message) {
        log.debug(message);
    }

    public void debug(@Nullable Object message, @Nullable Throwable t) {
        log.debug(message, t);
    }

    public boolean isDebugEnabled() {
        return log.isDebugEnabled();
    }

    public void info(@Nullable Object message) {
        log.info(message);
    }

    public void info(@Nullable Object message, @Nullable Throwable t) {
        log.info(message, t);
    }

    public void warn(@Nullable Object message) {
        log.warn(message);
    }

    public void warn(@Nullable Object message, @Nullable Throwable t) {
        log.warn(message, t);
    }

    public void error(@Nullable Object message) {
        log.error(message);
    }

    public void error(@Nullable Object message, @Nullable Throwable t) {
        log.error(message, t);
    }

    public void fatal(@Nullable Object message) {
        log.fatal(message);
    }

    public void fatal(@Nullable Object message, @Nullable Throwable t) {
        log.fatal(message, t);
    }

}
