/*
 * Stores and queries the links between repositories and projects through the DAO, and caches which
 * repositories belong to a given set of projects. Repository lookups by project go through a
 * SimpleCache built with a ProjectMappingLoader over the same DAO. Project lookups for one
 * repository and scans of all rows go straight to the DAO. Each method that writes mappings clears
 * the whole cache afterwards, so no cached set outlives a change.
 */
package com.alnodex.jira.git.services.gitviewer.configuration;

import com.atlassian.jira.project.ProjectManager;
import com.alnodex.jira.git.ao.dao.ProjectMappingDao;
import com.alnodex.jira.git.ao.model.ProjectMappingEntry;
import com.alnodex.jira.git.jiraservices.cluster.event.Event;
import com.alnodex.jira.git.jiraservices.cluster.event.EventServiceFactory;
import com.alnodex.jira.git.utils.cache.IntArraySetKey;
import com.alnodex.jira.git.utils.cache.LongArraySetKey;
import com.alnodex.jira.git.utils.cache.SimpleCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

public class ProjectMappingManagerImpl implements ProjectMappingManager, DisposableBean {

	private static final int CACHE_SIZE = 10_000;

	private static Logger log = LoggerFactory.getLogger(ProjectMappingManagerImpl.class);

	public ProjectMappingManagerImpl(ProjectManager projectManager,
									 EventServiceFactory eventServiceFactory,
									 ProjectMappingDao dao) {
		this(projectManager, eventServiceFactory, dao, CACHE_SIZE);
	}

	public ProjectMappingManagerImpl(ProjectManager projectManager,
									 EventServiceFactory eventServiceFactory,
									 ProjectMappingDao dao,
									 int cacheSize) {
		this.projectManager = projectManager;
		this.eventServiceFactory = eventServiceFactory;
		this.dao = dao;

		cache = new SimpleCache<>(cacheSize, new ProjectMappingLoader(dao));
	}

	@Override
	public void destroy() {
		cache.clear();
	}

	private final ProjectMappingDao dao;
	private final ProjectManager projectManager;
	private final EventServiceFactory eventServiceFactory;

	private final SimpleCache<LongArraySetKey, IntArraySetKey> cache;

	@Override
	public void setMappingProjectsForRepository(Integer repositoryId, Collection<Long> projectsIds) {
		log.debug("setMappingProjectsForRepository: repo {} <-> {}", repositoryId, projectsIds);

		// This is a deduplicated copy of the requested ids. As the existing rows stream past, each
		// row whose project is still requested is struck off the copy, and the other rows are
		// queued for deletion. Example: rows for projects 1 and 2 with a request for 2 and 3
		// delete row 1, keep row 2 and leave 3 to be created.
		Set<Long> newProjectsIds = new HashSet<>(projectsIds);
		List<ProjectMappingEntry> entriesToRemove = new ArrayList<>();

		dao.streamByRepositoryId(repositoryId, entry -> {
			if (!newProjectsIds.remove(entry.getProjectId())) {
				entriesToRemove.add(entry);
			}
		});
		dao.delete(entriesToRemove);

		newProjectsIds.forEach(projectId -> {
			// A requested project that the project manager no longer finds is skipped, so no row
			// is created for it.
			if (projectManager.getProjectObj(projectId) != null) {
				dao.create(repositoryId, projectId);
			}
		});

		// The cache is cleared after writing, since any cached project set may now map to other
		// repositories.
		cache.clear();
	}

	@Override
	public Set<Long> getMappingProjectsForRepository(Integer repositoryId) {
		Set<Long> existingProjects = new HashSet<>();

		dao.streamByRepositoryId(repositoryId, entry -> existingProjects.add(entry.getProjectId()));

		return existingProjects;
	}

	@Override
	public IntArraySetKey getMappingRepositoriesForProject(Long projectId) {
		return getMappingRepositoriesForProjects(Collections.singleton(projectId));
	}

	@Override
	public IntArraySetKey getMappingRepositoriesForProjects(Set<Long> projectIds) {
		// Lookups for one project and for several share this path, with the set wrapped into a
		// LongArraySetKey as the cache key.
		LongArraySetKey key = new LongArraySetKey(projectIds);

		return cache.getCachedValue(key);
	}

	@Override
	public void removeMappingForProject(Long projectId) {
		dao.removeByProjectId(projectId);

		cache.clear();
	}

	@Override
	public void removeMappingForRepository(Integer repositoryId) {
		dao.removeByRepositoryId(repositoryId);

		cache.clear();
	}

	@Override
	public Set<Integer> getPersistedRepositories() {
		Set<Integer> persistedRepositories = new HashSet<>();

		dao.stream(entry -> {
			log.debug("getPersistedRepositories().onRowRead: projectId= {}, repoId= {}",
					  entry.getProjectId(), entry.getRepositoryId());

			// The set keeps each repository once, even when it is mapped to several projects.
			persistedRepositories.add(entry.getRepositoryId().intValue());
		});

		return persistedRepositories;
	}

	@Override
	public void cleanupProjects() {
		Set<Long> persistedProjects = new HashSet<>();

		dao.stream(entry -> {
			log.debug("cleanupProjects().onRowRead: projId={}, repoId={}", entry.getProjectId(), entry.getRepositoryId());

			persistedProjects.add(entry.getProjectId());
		});

		// Projects are first gathered from all rows. Then each one the project manager no longer
		// finds has its rows removed, which also clears the cache.
		for (Long projectId : persistedProjects) {
			if (projectManager.getProjectObj(projectId) == null) {
				log.debug("cleanupProjects().deleteByProject: {}", projectId);

				removeMappingForProject(projectId);
			}
		}

		cache.clear();

		// After the local clear, a reset-caches event is fired through the event service.
		eventServiceFactory.getService().fireEvent(Event.resetCaches());
	}

	@Override
	public void reset() {
		cache.clear();
	}

}
