package com.alnodex.jira.git.utils;

/**
 * Global time source.
 */
public interface Clock {
	/**
	 * Current time in milliseconds as reported by the implementation.
	 */
	long getCurrentMilliseconds();
}
