/*
 * Persists one TagsTopology per repository as a JSON string in a TagsTopologyEntity, converting
 * with a Jackson ObjectMapper held by the instance. Saving updates the first row found for the
 * repository or inserts one. Reading returns null both when no row exists and when the stored JSON
 * cannot be parsed.
 */
package com.alnodex.jira.git.ao.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.alnodex.jira.git.ao.model.TagsTopologyEntity;
import com.alnodex.jira.git.services.tags.TagsTopology;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TagsDaoImpl implements TagsDao {

    private static final Logger log = LoggerFactory.getLogger(TagsDaoImpl.class);

    private final ActiveObjects ao;
    private final ObjectMapper objectMapper = new ObjectMapper();


    public TagsDaoImpl(ActiveObjects ao) {
        this.ao = ao;
    }


    @Nullable
    @Override
    public TagsTopology getTagsTopology(int repoId) {
        TagsTopologyEntity entity = findTagsTopology(repoId);
        // Any exception while parsing is logged and turned into null, so callers cannot tell a
        // corrupt record from a missing one.
        try {
            return entity != null ? deserializeTagsTopology(entity.getTagsTopologyJson()) : null;
        } catch (Exception e) {
            log.error("Error deserializing TagsTopology for repoId=" + repoId, e);
            return null;
        }
    }

    @Override
    public void saveTagsTopology(int repoId, @Nonnull TagsTopology tagsTopology) throws IOException {
        TagsTopologyEntity entity = findTagsTopology(repoId);
        // Serialization runs before the setter or the insert, so an IOException leaves the stored
        // row unchanged and creates no new one.
        if (entity != null) {
            entity.setTagsTopologyJson(serializeTagsTopology(tagsTopology));
            entity.save();
        } else {
            ao.create(TagsTopologyEntity.class,
                    new DBParam("REPOSITORY_ID", repoId),
                    new DBParam("TAGS_TOPOLOGY_JSON", serializeTagsTopology(tagsTopology))
            );
        }
    }

    @Override
    public void removeByRepoId(int repoId) {
        ao.deleteWithSQL(TagsTopologyEntity.class, "REPOSITORY_ID = ?", repoId);
    }

    @Nullable
    private TagsTopologyEntity findTagsTopology(int repoId) {
        Query query = Query
                .select()
                .where("REPOSITORY_ID = ?", repoId);

        TagsTopologyEntity[] entities = ao.find(TagsTopologyEntity.class, query);
        // With several rows for a repository, the first one returned is used.
        return (entities == null || entities.length <= 0) ? null : entities[0];
    }

    @VisibleForTesting
    public String serializeTagsTopology(TagsTopology tagsTopology) throws IOException {
        // Uses the unconfigured mapper created with the instance, the same one
        // deserializeTagsTopology reads with.
        return objectMapper.writeValueAsString(tagsTopology);
    }

    @VisibleForTesting
    public TagsTopology deserializeTagsTopology(String string) throws IOException {
        return objectMapper.readValue(string, TagsTopology.class);
    }

}
