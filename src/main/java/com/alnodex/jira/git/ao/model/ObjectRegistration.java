/*
 * Active Objects entity recording one object per repository id and object id, with a hash of its
 * data, a nullable deleted flag, a creation date and the kind of its last change as an
 * UpdateState.
 */
package com.alnodex.jira.git.ao.model;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;

@Preload
public interface ObjectRegistration extends Entity {

    /**
     * Nothing in this interface applies this limit to getObjectId.
     */
    int MAX_OBJECT_ID_FIELD_LENGTH = 250;

    @NotNull
    @Indexed
    Integer getRepositoryId();

    void setRepositoryId(Integer repositoryId);

    @NotNull
    @Indexed
    String getObjectId();

    void setObjectId(String objectId);

    @NotNull
    String getObjectDataHash();

    void setObjectDataHash(String objectDataHash);

    Boolean isDeleted();

    void setDeleted(Boolean deleted);

    long getCreationDate();

    void setCreationDate(long creationDate);

    UpdateState getUpdateStatus();

    void setUpdateStatus(UpdateState updateStatus);


    enum UpdateState {OBJECT_CREATE, OBJECT_RESTORE, OBJECT_UPDATE, OBJECT_DELETE}

}
