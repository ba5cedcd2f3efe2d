/*
 * Active Objects table ReindexLock; rows are found by indexed repository id and record the holding
 * node, the start time and a lock flag stored as an int.
 */
package com.alnodex.jira.git.ao.model;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("ReindexLock")
public interface ReindexLockEntity extends Entity{

    @Indexed @NotNull int getRepositoryId();
    void setRepositoryId ( int repositoryId );

    String getNodeId();
    void setNodeId( String nodeId );

    long getStartTime();
    void setStartTime( long startTime );

    int getLocked();
    void setLocked( int locked );

}
