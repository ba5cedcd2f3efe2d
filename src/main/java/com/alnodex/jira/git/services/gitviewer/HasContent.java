/*
 * Exposes one string, the content class, which each implementer supplies.
 */
package com.alnodex.jira.git.services.gitviewer;

public interface HasContent {

    String getContentClass();
}
