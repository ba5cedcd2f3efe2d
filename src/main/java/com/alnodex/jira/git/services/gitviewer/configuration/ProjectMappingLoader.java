/*
 * Resolves a cache key of project ids into a key holding the ids of the repositories mapped to
 * those projects. It fits the load-function shape of a cache keyed by project sets.
 */
package com.alnodex.jira.git.services.gitviewer.configuration;

import com.alnodex.jira.git.ao.dao.ProjectMappingDao;
import com.alnodex.jira.git.utils.cache.IntArraySetKey;
import com.alnodex.jira.git.utils.cache.LongArraySetKey;

import java.util.Collections;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nonnull;

public class ProjectMappingLoader implements Function<LongArraySetKey, IntArraySetKey> {

	private final ProjectMappingDao dao;

	public ProjectMappingLoader(ProjectMappingDao dao) {
		this.dao = dao;
	}

	@Override
	public IntArraySetKey apply(LongArraySetKey longArraySetKey) {
		Set<Long> key = longArraySetKey.toSet();

		return load(key);
	}

	@Nonnull
	private IntArraySetKey load(Set<Long> projectIds) {
		// An empty project set gives an empty key with no DAO call.
		return new IntArraySetKey(projectIds.isEmpty() ? Collections.emptySet() : dao.getRepoIdsByProjectIds(projectIds));
	}

}
