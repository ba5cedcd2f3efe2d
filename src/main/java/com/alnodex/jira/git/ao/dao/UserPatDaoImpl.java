/*
 * Stores credentials as UserPatEntry rows through ActiveObjects and returns them wrapped in
 * UserPatView. Both public setters funnel into one private setPat, which finds the row for the
 * user and repository pair with getPat and then creates, updates or deletes it. Removal and
 * distinct-id queries run directly against the table without loading views first.
 */
package com.alnodex.jira.git.ao.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.alnodex.jira.git.ao.model.UserPatEntry;
import com.alnodex.jira.git.utils.EncryptedString;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang.StringUtils;

/**
 * ActiveObjects-backed DAO implementation for {@code UserPatEntry}.
 */
@SuppressWarnings("WeakerAccess")
public class UserPatDaoImpl implements UserPatDao {
    private final ActiveObjects ao;

    public UserPatDaoImpl(ActiveObjects ao) {
        this.ao = ao;
    }

    /** {@inheritDoc} */
    @Override
    public UserPatView getById(int id) {
        UserPatEntry entry = ao.get(UserPatEntry.class, id);
        // ao.get gives null for an unknown id, and that null is passed on rather than wrapped.
        return entry != null ? new UserPatView(entry): null;
    }

    /** {@inheritDoc} */
    @Override
    public List<UserPatView> getPats(Long userId) {
        Query query = Query.select().where("USER_ID = ?", userId);
        return Arrays.stream(ao.find(UserPatEntry.class, query))
                .map(UserPatView::new)
                .collect(Collectors.toList());
    }

    @Override
    public int getPatsCount() {
        return ao.count(UserPatEntry.class);
    }

    /** {@inheritDoc} */
    @Override
    public UserPatView getPat(Long userId, Integer repoId) {
        Query query = Query.select().where("USER_ID = ? AND REPO_ID = ?", userId, repoId);
        UserPatEntry [] pats = ao.find(UserPatEntry.class, query);
        // When several rows match the pair, the first one from find is used; this query sets no
        // ordering.
        return pats.length == 0 ? null : new UserPatView(pats[0]);
    }

    @Override
    public void setAwsCredentials(Long userId, Integer repoId, String accessKeyId, @Nonnull EncryptedString secretAccessKey) {
        // The key id goes into the login column and the secret into the password column, while the
        // token slot receives EncryptedString.NULL.
        setPat(userId, repoId, accessKeyId, secretAccessKey, EncryptedString.NULL);
    }

    @Override
    public void setPat(Long userId, Integer repoId, @Nonnull EncryptedString pat) {
        // The login is null and the password is EncryptedString.NULL, so any key id and secret
        // stored on the row are overwritten by this call.
        setPat(userId, repoId, null, EncryptedString.NULL, pat);
    }

    /**
     * Every column is written on each call, so storing one kind of credential replaces the other
     * kind on the same row.
     */
    private void setPat(Long userId, Integer repoId, String login, @Nonnull EncryptedString password, @Nonnull EncryptedString pat) {
        UserPatView entry = getPat(userId, repoId);
        if (entry == null) {
            // With no existing row and nothing to store, no empty row is created.
            if (pat.isEmpty() && StringUtils.isEmpty(login) && password.isEmpty()) {
                return;
            }
            ao.create(UserPatEntry.class,
                    new DBParam("USER_ID", userId),
                    new DBParam("REPO_ID", repoId),
                    new DBParam("USERNAME", login),
                    new DBParam("EPASSWORD", EncryptedString.get(password)),
                    new DBParam("EPAT", EncryptedString.get(pat))
            );
        } else {
            // On an existing row, clearing all three values deletes the row instead of saving
            // blanks, so the pair then reads back as null from getPat.
            if (pat.isEmpty() && StringUtils.isEmpty(login) && password.isEmpty()) {
                ao.delete(entry.wrapped);
                return;
            }
            // These setters change only the wrapped entity in memory, and nothing reaches the
            // database until save() below.
            entry.setUserId(userId);
            entry.setRepoId(repoId);
            entry.setUsername(login);
            entry.setEncryptedPassword(password);
            entry.setEncryptedPat(pat);
            entry.wrapped.save();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void removeByRepoId(Integer repoId) {
        ao.deleteWithSQL(UserPatEntry.class, "REPO_ID = ?", repoId);
    }

    /** {@inheritDoc} */
    @Override
    public void removeByUserId(Long userId) {
        ao.deleteWithSQL(UserPatEntry.class, "USER_ID = ?", userId);
    }

    /** {@inheritDoc} */
    @Override
    public Set<Long> getUserIdsDistinct() {
        Set<Long> res = new HashSet<>();
        // The HashSet collapses repeats; for example, three rows for user 5 yield {5}.
        ao.stream(UserPatEntry.class, Query.select("ID, USER_ID"),
                  entry -> res.add(entry.getUserId()));
        return res;
    }

    /** {@inheritDoc} */
    @Override
    public Set<Integer> getRepositoryIdsDistinct() {
        Set<Integer> res = new HashSet<>();
        // Same pattern as the user ids, collecting one entry per distinct repository id.
        ao.stream(UserPatEntry.class, Query.select("ID, REPO_ID"),
                  entry -> res.add(entry.getRepoId()));
        return res;
    }
}
