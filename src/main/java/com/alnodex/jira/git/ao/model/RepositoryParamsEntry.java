/*
 * Active Objects table RepositoryParams, which stores string name/value parameters for a
 * repository, one row per parameter; all three columns are required and only repository id is
 * indexed.
 */
package com.alnodex.jira.git.ao.model;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("RepositoryParams")
public interface RepositoryParamsEntry extends Entity {

    @Indexed
    @NotNull
    Integer getRepositoryId();

    void setRepositoryId(Integer repositoryId);

    @NotNull
    String getParameterName();

    void setParameterName(String parameterName);

    @NotNull
    String getParameterValue();

    void setParameterValue(String parameterValue);
}
