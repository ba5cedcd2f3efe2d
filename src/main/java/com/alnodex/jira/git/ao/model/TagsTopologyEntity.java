/*
 * Active Objects table TagsTopology holding one unlimited-length JSON text per repository; the
 * unique repository id allows at most one row per repository.
 */
package com.alnodex.jira.git.ao.model;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

@Preload
@Table("TagsTopology")
public interface TagsTopologyEntity extends Entity {

    @Unique @NotNull int getRepositoryId();
    void setRepositoryId( int repositoryId );

    @StringLength(StringLength.UNLIMITED) String getTagsTopologyJson();
    void setTagsTopologyJson(String tagsTopologyJson);
}
