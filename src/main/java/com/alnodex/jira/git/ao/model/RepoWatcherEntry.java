/*
 * Active Objects table RepoWatchers; each row records one user id watching one repository id, and
 * both columns are indexed.
 */
package com.alnodex.jira.git.ao.model;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Preload
@Table("RepoWatchers")
public interface RepoWatcherEntry extends Entity {

    @Indexed
    void setRepositoryId(Integer repositoryId);

    Integer getRepositoryId();

    @Indexed
    void setUserId(String userId);

    String getUserId();

}
