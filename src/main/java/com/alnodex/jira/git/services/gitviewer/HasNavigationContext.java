/*
 * Exposes one string, the navigation context, which each implementer supplies.
 */
package com.alnodex.jira.git.services.gitviewer;

public interface HasNavigationContext {
    String getNavigationContext();
}
