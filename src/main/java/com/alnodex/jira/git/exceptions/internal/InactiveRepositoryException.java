/*
 * Checked marker exception with no fields, cause or message of its own.
 */
package com.alnodex.jira.git.exceptions.internal;

public class InactiveRepositoryException extends Exception {
}
