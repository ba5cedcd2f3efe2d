/* Stand-in for the host API (activity feed): only what the plug-in calls. */
package com.atlassian.streams.api;

import com.atlassian.streams.api.common.Option;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A titled list of activity entries. */
public class StreamsFeed {
    private final String title;
    private final List<StreamsEntry> entries;
    private final Option<String> subtitle;

    public StreamsFeed(String title, List<StreamsEntry> entries, Option<String> subtitle) {
        this.title = title;
        this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
        this.subtitle = subtitle;
    }

    public String getTitle() {
        return title;
    }

    public List<StreamsEntry> getEntries() {
        return entries;
    }

    public Option<String> getSubtitle() {
        return subtitle;
    }
}
