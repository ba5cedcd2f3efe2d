/*
 * Active Objects table ProjectMapping; each row joins one project id to one repository id, so a
 * repository in several projects takes several rows.
 */
package com.alnodex.jira.git.ao.model;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

/**
 * Links a repository to a project.
 */
@Preload
@Table("ProjectMapping")
public interface ProjectMappingEntry extends Entity {

    @Indexed
    void setProjectId(Long projectId);

    Long getProjectId();

    @Indexed
    void setRepositoryId(Long repositoryId);

    Long getRepositoryId();

}
