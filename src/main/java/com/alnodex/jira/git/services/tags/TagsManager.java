/*
 * Declares per-repository read, save and removal of a tag topology keyed by repository id, and
 * extends the event Dispatcher so implementations react to events.
 */
package com.alnodex.jira.git.services.tags;

import com.alnodex.jira.git.jiraservices.cluster.event.Dispatcher;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface TagsManager extends Dispatcher {
    @Nullable
    TagsTopology getTagsTopology(int repoId);

    void updateTagsTopology(int repoId, @Nonnull TagsTopology topology) throws IOException;

    void removeTagsTopology(int repoId);
}
