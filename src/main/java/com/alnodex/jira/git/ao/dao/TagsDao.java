/*
 * Declares reading, saving and removing a TagsTopology per repository id, where reading may give
 * null.
 */
package com.alnodex.jira.git.ao.dao;

import com.alnodex.jira.git.services.tags.TagsTopology;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface TagsDao {

    @Nullable
    TagsTopology getTagsTopology(int repoId);

    void saveTagsTopology(int repoId, @Nonnull TagsTopology tagsTopology) throws IOException;

    void removeByRepoId(int repoId);

}
