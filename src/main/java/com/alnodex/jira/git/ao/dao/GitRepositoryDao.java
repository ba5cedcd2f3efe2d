/*
 * Declares the storage operations for git repository records, handing them out as
 * GitRepositoryView objects and taking changes as GProperties values.
 */
package com.alnodex.jira.git.ao.dao;

import com.alnodex.jira.git.services.props.GProperties;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface GitRepositoryDao
{
	@Nullable
	GitRepositoryView getById(int ID);

	List<GitRepositoryView> getAll();

	@Nonnull
	Set<Integer> getAllIds();

	GitRepositoryView create();

	GitRepositoryView create(GProperties props);

	void save(GitRepositoryView gitRepository);

	void update(int ID, GProperties properties);

	void delete(@Nullable GitRepositoryView gitRepositoryView);

	void deleteById(Integer id);

	boolean checkByTrackedIdAndOrigin(Integer trackedFolderId, String origin);

	boolean migrateGroupColumn();
}
