/*
 * Active Objects table MergeReqCommits in which each row links one merge request, identified by
 * repository id plus external id, to one commit revision.
 */
package com.alnodex.jira.git.ao.model;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("MergeReqCommits")
@Indexes({ @Index(name = "indexUniqueIds", methodNames = {"getRepositoryId", "getExternalId"}) })
public interface MergeRequestCommitEntity extends Entity {

    @NotNull
    int getRepositoryId();

    void setRepositoryId(int repoId);

    @NotNull
    String getExternalId();

    void setExternalId(String id);

    // Indexed on its own so rows can be found by commit SHA without the repository id.
    @NotNull @Indexed
    String getRevision();

    void setRevision(String commitSha);

}
