/*
 * Serves tag topologies from a cache, loading from the DAO on a miss. Saves and removals go to
 * both, under one lock, so a concurrent miss cannot repopulate the cache from old DAO data between
 * the two steps. After a change it fires a tags-updated event when an event service exists.
 * handleEvent refreshes only topologies this cache already holds.
 */
package com.alnodex.jira.git.services.tags;

import com.alnodex.jira.git.ao.dao.TagsDao;
import com.alnodex.jira.git.jiraservices.cluster.event.Event;
import com.alnodex.jira.git.jiraservices.cluster.event.EventService;
import com.alnodex.jira.git.jiraservices.cluster.event.EventServiceFactory;
import com.alnodex.jira.git.services.issuewebpanel.RepoIssueGitDetailsCache;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class TagsManagerImpl implements TagsManager {

    private final TagsDao tagsDao;

    private final RepoIssueGitDetailsCache repoIssueGitDetailsCache;

    /**
     * May be null when the factory returns no service; updates and removals then fire no event.
     */
    @Nullable
    private final EventService eventService;

    private final Object tagsReadLock = new Object();

    public TagsManagerImpl(TagsDao tagsDao,
                           RepoIssueGitDetailsCache repoIssueGitDetailsCache,
                           EventServiceFactory eventServiceFactory) {
        this.tagsDao = tagsDao;
        this.repoIssueGitDetailsCache = repoIssueGitDetailsCache;
        this.eventService = eventServiceFactory.getService();
    }

    @Override
    @Nullable
    public TagsTopology getTagsTopology(int repoId) {
        // The unlocked first read keeps cache hits lock-free; the second read inside the lock
        // stops threads that missed together from each loading the DAO.
        TagsTopology topology = repoIssueGitDetailsCache.getTagsTopology(repoId);
        //do not lock if all ok
        if (topology == null) {
            synchronized (tagsReadLock) {
                topology = repoIssueGitDetailsCache.getTagsTopology(repoId);
                if (topology == null) {
                    // A null DAO result is not cached, so later calls query the DAO again.
                    topology = tagsDao.getTagsTopology(repoId);
                    if (topology != null) {
                        repoIssueGitDetailsCache.putTagsTopology(repoId, topology);
                    }
                }
            }
        }
        return topology;
    }

    @Override
    public void removeTagsTopology(int repoId) {
        synchronized (tagsReadLock) {
            repoIssueGitDetailsCache.removeTagsTopology(repoId);
            tagsDao.removeByRepoId(repoId);
        }
        // The event is fired after the lock is released.
        if (eventService != null) {
            eventService.fireEvent(Event.tagsUpdated(repoId));
        }
    }

    @Override
    public void updateTagsTopology(int repoId, @Nonnull TagsTopology topology) throws IOException {
        synchronized (tagsReadLock) {
            repoIssueGitDetailsCache.invalidateTagsTopology(repoId, topology);
            tagsDao.saveTagsTopology(repoId, topology);
        }
        if (eventService != null) {
            eventService.fireEvent(Event.tagsUpdated(repoId));
        }
    }

    @Override
    public void handleEvent(Event event) {
        Integer repoId = (Integer) event.getParams().get("repoId");
        // Repositories with nothing cached are ignored; they load lazily on their next read.
        TagsTopology topology = repoIssueGitDetailsCache.getTagsTopology(repoId);
        if (topology != null) {
            topology = tagsDao.getTagsTopology(repoId);
            if (topology != null) {
                // The cached copy is replaced with the DAO copy, or dropped if the DAO no longer
                // has one.
                repoIssueGitDetailsCache.putTagsTopology(repoId, topology);
            } else {
                repoIssueGitDetailsCache.removeTagsTopology(repoId);
            }
        }
    }

    @Override
    public Event.Type getEventType() {
        return Event.Type.TAGS_UPDATED;
    }


}
