/*
 * Logging contract with six levels from trace to fatal. Each level takes a nullable message object
 * and optionally a nullable throwable, and only trace and debug also have an enabled check.
 */
package com.alnodex.common.log;

import javax.annotation.Nullable;

public interface Log
	{
	void trace(@Nullable Object msg);

	void trace(@Nullable Object msg, @Nullable Throwable t);

	boolean isTraceEnabled();

	void debug(@Nullable Object msg);

	void debug(@Nullable Object msg, @Nullable Throwable t);

	boolean isDebugEnabled();

	void info(@Nullable Object msg);

	void info(@Nullable Object msg, @Nullable Throwable t);

	void warn(@Nullable Object msg);

	void warn(@Nullable Object msg, @Nullable Throwable t);

	void error(@Nullable Object msg);

	void error(@Nullable Object msg, @Nullable Throwable t);

	void fatal(@Nullable Object msg);

	void fatal(@Nullable Object msg, @Nullable Throwable t);
	}
