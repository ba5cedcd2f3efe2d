/* Stand-in for the host API (menu link): only what the plug-in calls. */
package com.atlassian.jira.plugin.webfragment.model;

public interface SimpleLink {
    String getId();

    String getLabel();

    String getTitle();

    String getIconUrl();

    String getStyleClass();

    String getUrl();

    String getAccessKey();
}
