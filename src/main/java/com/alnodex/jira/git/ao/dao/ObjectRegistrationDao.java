/*
 * Declares the registration calls that record an object's state per repository and report the
 * resulting change to a callback, one call for updates and one for deletes.
 */
package com.alnodex.jira.git.ao.dao;

import com.alnodex.jira.git.ao.model.ObjectRegistration;

import java.util.function.Consumer;

import javax.annotation.Nonnull;

public interface ObjectRegistrationDao {

    void doUpdate(
            @Nonnull Integer repoId,
            @Nonnull String objectId,
            @Nonnull String objectDataHash,
            long reindexStartDate,
            @Nonnull Consumer<ObjectRegistration.UpdateState> onUpdate);

    void doDelete(@Nonnull Integer repoId, @Nonnull String objectId,
                  @Nonnull Consumer<ObjectRegistration.UpdateState> onDelete);
}
