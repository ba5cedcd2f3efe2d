/*
 * Declares storage for per-user, per-repository credentials, either a personal access token or a
 * key id with an encrypted secret, plus lookup, counting, bulk removal by user or repository, and
 * the distinct ids that have entries.
 */
package com.alnodex.jira.git.ao.dao;

import com.alnodex.jira.git.utils.EncryptedString;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * DAO interface for {@code UserPatEntry}
 */
public interface UserPatDao {
    UserPatView getById(int id);

    List<UserPatView> getPats(Long userId);

    int getPatsCount();

    UserPatView getPat(Long userId, Integer repoId);

    @SuppressWarnings("unused")
    void setAwsCredentials(Long userId, Integer repoId, String accessKeyId, @Nonnull EncryptedString secretAccessKey);

    void setPat(Long userId, Integer repoId, @Nonnull EncryptedString pat);

    void removeByRepoId(Integer repoId);

    void removeByUserId(Long userId);

    Set<Long> getUserIdsDistinct();

    Set<Integer> getRepositoryIdsDistinct();
}
