/*
 * Tracks a stored hash of each object's data per repository and object id, plus a deleted flag, an
 * update status and a creation date, and reports through a callback what changed. doUpdate picks
 * one outcome: create when no row exists, restore when the row is flagged deleted, or update when
 * the hash differs. When the row was already stamped with this reindex start date, it instead
 * replays the stored status. Otherwise it reports nothing. doDelete flags a live row deleted.
 * Static helpers derive object ids for branch names and hashes for pull request JSON.
 */
package com.alnodex.jira.git.ao.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.alnodex.jira.git.ao.model.ObjectRegistration;
import com.alnodex.jira.git.utils.B3StringUtils;

import java.util.function.Consumer;

import javax.annotation.Nonnull;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectRegistrationDaoImpl implements ObjectRegistrationDao {

    private static final Logger log = LoggerFactory.getLogger(ObjectRegistrationDaoImpl.class);

    private final ActiveObjects ao;

    public ObjectRegistrationDaoImpl(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public void doUpdate(
            @Nonnull Integer repoId,
            @Nonnull String objectId,
            @Nonnull String objectDataHash,
            long reindexStartDate,
            @Nonnull Consumer<ObjectRegistration.UpdateState> onUpdate) {

        ObjectRegistration registration = getObjectRegistration(repoId, objectId);

        if (null == registration) {
            log.debug("CREATE: Repo = {}   ObjectId = '{}'   ObjectData = '{}'", repoId, objectId, objectDataHash);
            createObjectRegistration(repoId, objectId, objectDataHash, reindexStartDate);
            onUpdate.accept(ObjectRegistration.UpdateState.OBJECT_CREATE);

        } else if (registration.isDeleted() != null && registration.isDeleted()) {
            // A null deleted flag falls through to the later checks, so it is treated as not
            // deleted.
            log.debug("RESTORE: Repo = {}   ObjectId = '{}'   ObjectData = '{}'", repoId, objectId, objectDataHash);
            registration.setDeleted(false);
            registration.setObjectDataHash(objectDataHash);
            // Stamping the reindex start date lets a second call in the same run reach the replay
            // branch: with start date 500, a restore followed by another call with the same hash
            // reports OBJECT_RESTORE again.
            registration.setCreationDate(reindexStartDate);
            registration.setUpdateStatus(ObjectRegistration.UpdateState.OBJECT_RESTORE);
            registration.save();
            onUpdate.accept(ObjectRegistration.UpdateState.OBJECT_RESTORE);

        } else if (!objectDataHash.equals(registration.getObjectDataHash())) {
            log.debug("UPDATE: Repo = {}   ObjectId = '{}'   ObjectData = '{}'", repoId, objectId, objectDataHash);
            registration.setObjectDataHash(objectDataHash);
            registration.setCreationDate(reindexStartDate);
            registration.setUpdateStatus(ObjectRegistration.UpdateState.OBJECT_UPDATE);
            registration.save();
            onUpdate.accept(ObjectRegistration.UpdateState.OBJECT_UPDATE);

        } else if (reindexStartDate == registration.getCreationDate() && registration.getUpdateStatus() != null) {
            // already registered in this reindex run: report the stored state again
            log.debug("UPDATE: Repo = {}   ObjectId = '{}'   ObjectData = '{}'", repoId, objectId, objectDataHash);
            // When the hash is unchanged and the stored date differs from reindexStartDate, no
            // branch matches and the callback is not called.
            onUpdate.accept(registration.getUpdateStatus());
        }
    }

    @Override
    public void doDelete(
            @Nonnull Integer repoId,
            @Nonnull String objectId,
            @Nonnull Consumer<ObjectRegistration.UpdateState> onDelete) {

        ObjectRegistration registration = getObjectRegistration(repoId, objectId);

        // Only a live row is flagged, so a second delete of the same object reports nothing. The
        // stored update status is left unchanged, even though the callback gets OBJECT_DELETE.
        if (null != registration && !registration.isDeleted()) {
            log.debug("DELETE: Repo = {}   ObjectId = '{}'", repoId, objectId);
            registration.setDeleted(true);
            registration.save();
            onDelete.accept(ObjectRegistration.UpdateState.OBJECT_DELETE);
        }
    }

    private ObjectRegistration getObjectRegistration(@Nonnull Integer repoId, @Nonnull String objectId) {
        Query query = Query.select()
                .where("REPOSITORY_ID = ? AND OBJECT_ID = ?", repoId, objectId);
        ObjectRegistration[] registrations = ao.find(ObjectRegistration.class, query);
        // Only the first matching registration is used.
        return registrations.length > 0 ? registrations[0] : null;
    }

    private void createObjectRegistration(@Nonnull Integer repoId, @Nonnull String objectId, @Nonnull String objectDataHash, long reindexDate) {
        // The new row is stored with OBJECT_CREATE and the reindex date, which matches what
        // doUpdate reports and lets a repeat call in the same run replay it.
        ao.create(ObjectRegistration.class,
                new DBParam("REPOSITORY_ID", repoId),
                new DBParam("OBJECT_ID", objectId),
                new DBParam("OBJECT_DATA_HASH", objectDataHash),
                new DBParam("CREATION_DATE", reindexDate),
                new DBParam("UPDATE_STATUS", ObjectRegistration.UpdateState.OBJECT_CREATE),
                new DBParam("DELETED", false));
    }

    /**
     * The limit is checked with B3StringUtils.calculateUtf8Length and applies at or above the
     * maximum. A hashed id is "HASH_" plus the 40 hex digits of SHA-1, and shorter names are
     * returned unchanged.
     */
    public static String getIdForBranch(String branchName) {
        // long branch names are replaced by a hash of the name
        if (B3StringUtils.calculateUtf8Length(branchName) >= ObjectRegistration.MAX_OBJECT_ID_FIELD_LENGTH)
            return "HASH_" + DigestUtils.sha1Hex(branchName);
        else
            return branchName;
    }

    public static String getPullRequestData(String pullReqJsonStr) {
        // Any change to the JSON text, even whitespace, gives a different SHA-1 hex string, so
        // doUpdate compares by exact text.
        return DigestUtils.sha1Hex(pullReqJsonStr);
    }
}
