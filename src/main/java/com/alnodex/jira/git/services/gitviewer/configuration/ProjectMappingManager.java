package com.alnodex.jira.git.services.gitviewer.configuration;

import com.alnodex.jira.git.utils.cache.IntArraySetKey;

import java.util.Collection;
import java.util.Set;

/**
 * Keeps the many-to-many mapping between repositories and projects. Repository ids are Integer and
 * project ids are Long throughout. Lookups by project return an IntArraySetKey rather than a plain
 * set. setMappingProjectsForRepository replaces the repository's whole project list rather than
 * adding to it.
 */
public interface ProjectMappingManager {

	/**
	 * Assigns projects to the passed repository.
	 *
	 * @param repositoryId repository.
	 * @param projectsIds  new projects for the repository.
	 */
	void setMappingProjectsForRepository(Integer repositoryId, Collection<Long> projectsIds);

	/**
	 * Retrieves mapped projects for the passed repository.
	 *
	 * @param repositoryId repository
	 * @return set of mapped projects
	 */
	Set<Long> getMappingProjectsForRepository(Integer repositoryId);

	/**
	 * Retrieves mapped repositories for the passed project.
	 *
	 * @param projectId project
	 * @return set of mapped repositories
	 */
	IntArraySetKey getMappingRepositoriesForProject(Long projectId);

	/**
	 * Retrieves mapped repositories for the passed projects set.
	 *
	 * @param projectIds set of projects
	 * @return set of mapped repositories
	 */
	IntArraySetKey getMappingRepositoriesForProjects(Set<Long> projectIds);

	/**
	 * Removes all mapping entries for the passed project.
	 *
	 * @param projectId project
	 */
	void removeMappingForProject(Long projectId);

	/**
	 * Removes all mapping entries for the passed repository.
	 *
	 * @param repositoryId repository
	 */
	void removeMappingForRepository(Integer repositoryId);

	/**
	 * Finds out all persisted repositories.
	 *
	 * @return set of persisted repository ids.
	 */
	Set<Integer> getPersistedRepositories();

	/**
	 * Cleans up mapped projects which no longer exist in the Jira instance.
	 */
	void cleanupProjects();

	/**
	 * Resets this manager.
	 */
	void reset();

}
