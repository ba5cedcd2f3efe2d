/* Stand-in for the host API (menu link): only what the plug-in calls. */
package com.atlassian.jira.plugin.webfragment.model;

/**
 * Holds the seven link values passed to the constructor and returns each one unchanged from its
 * getter, with no checks and nothing derived.
 */
public class SimpleLinkImpl implements SimpleLink {
    private final String id;
    private final String label;
    private final String title;
    private final String iconUrl;
    private final String styleClass;
    private final String url;
    private final String accessKey;

    public SimpleLinkImpl(String id, String label, String title, String iconUrl, String styleClass, String url,
            String accessKey) {
        this.id = id;
        this.label = label;
        this.title = title;
        this.iconUrl = iconUrl;
        this.styleClass = styleClass;
        this.url = url;
        this.accessKey = accessKey;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getIconUrl() {
        return iconUrl;
    }

    @Override
    public String getStyleClass() {
        return styleClass;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getAccessKey() {
        return accessKey;
    }
}
