/*
 * Waits for the shared host to start, then checks that on this single node its event service is
 * the dummy one. It builds a second EventServiceManager over a Wire that acts as the cluster:
 * whatever is sent through the resulting service comes straight back into the registered consumer
 * as a message from node2. Through that service the test fires create, update, cache-reset,
 * configuration, delete and reindex events for a repository made over REST. Before each event it
 * checks that the node's state has not changed yet, and after it that it has. The finally block
 * unregisters the extra dispatchers and deletes the repository.
 */
package com.alnodex.jira.git.jiraservices.cluster.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnodex.common.git.blobmanagement.JGitAspects;
import com.alnodex.jira.git.ao.dao.ProjectMappingDao;
import com.alnodex.jira.git.ao.model.GitRepository;
import com.alnodex.jira.git.jiraservices.cluster.MultipleGitRepositoryManagerForClusterNode;
import com.alnodex.jira.git.jiraservices.jobs.JobScheduler;
import com.alnodex.jira.git.services.async.ClusterInitializer;
import com.alnodex.jira.git.services.async.ReindexQueueManager;
import com.alnodex.jira.git.services.gitmanager.RepositoryStatusManager;
import com.alnodex.jira.git.services.gitviewer.configuration.ProjectMappingManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsResetter;
import com.alnodex.jira.git.services.tags.TagsManager;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.cluster.ClusterMessageConsumer;
import com.atlassian.jira.cluster.ClusterMessagingService;
import com.atlassian.jira.cluster.Node;
import com.atlassian.jira.component.ComponentAccessor;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.TestHost;

/**
 * On a single node the plug-in's events go nowhere; a message of another node reaches the
 * dispatcher of its type, which resets what it should on this node.
 */
class ClusterEventsTest {

    @TempDir
    Path dir;

    @Test
    void messagesOfAnotherNodeReachTheirDispatchers() throws Exception {
        TestHost.get();
        JobScheduler jobs = component(JobScheduler.class);
        // Waits up to about 60 seconds, until the jobs are scheduled and the plug-in has started.
        for (int i = 0; i < 600 && jobs.getNextIndexingTime() == null; i++) {
            Thread.sleep(100);
        }
        assertInstanceOf(DummyEventService.class, component(EventServiceFactory.class).getService());

        // the dispatchers as the plug-in registers them, on a wire to one other node
        Wire wire = new Wire();
        // The same Wire serves as both the messaging service and the cluster manager.
        EventServiceFactory factory = new EventServiceFactory(wire, wire);
        EventServiceManager dispatchers = new EventServiceManager(factory, component(GlobalSettingsResetter.class),
                component(ClusterInitializer.class), component(ReindexQueueManager.class), component(RepositoryStatusManager.class),
                component(TagsManager.class), component(ProjectMappingManager.class));
        // The base and not-active dispatchers are registered first, then the ones that need
        // managers are activated.
        dispatchers.registerBaseAndNotActiveDispatchers();
        dispatchers.activateDispatchersWhoNeedsManagers();
        EventService otherNode = factory.getService();

        Git.init().setDirectory(dir.toFile()).call().close();
        // The id of the new repository is read from the JSON answer, which must contain it.
        TestHost.Response created = TestHost.call("POST", "/rest/gitplugin/1.0/repository", "admin", "application/json",
                "{\"displayName\":\"clustered\",\"origin\":\"" + dir + "\",\"global\":true}");
        Matcher id = Pattern.compile("\"id\":(\\d+)").matcher(created.body);
        assertTrue(id.find(), created.body);
        int repoId = Integer.parseInt(id.group(1));
        MultipleGitRepositoryManagerForClusterNode node = component(MultipleGitRepositoryManagerForClusterNode.class);
        try {
            // The node's manager is removed first, so only the create event can bring it back.
            node.removeGitManager(repoId);
            assertNull(node.getGitManager(repoId));
            otherNode.fireEvent(Event.create(repoId));
            assertNotNull(node.getGitManager(repoId));

            // The row is changed straight in the database; the node keeps the old name until the
            // update event arrives.
            GitRepository row = component(ActiveObjects.class).get(GitRepository.class, repoId);
            row.setDisplayName("renamed elsewhere");
            row.save();
            assertEquals("clustered", node.getGitManager(repoId).getDisplayName());
            otherNode.fireEvent(Event.update(repoId, false));
            assertEquals("renamed elsewhere", node.getGitManager(repoId).getDisplayName());

            ProjectMappingManager mappings = component(ProjectMappingManager.class);
            assertFalse(mappings.getMappingRepositoriesForProject(10000L).contains(repoId));
            // A mapping written through the DAO stays invisible to the mapping manager until the
            // cache-reset event.
            component(ProjectMappingDao.class).create(repoId, 10000L);
            assertFalse(mappings.getMappingRepositoriesForProject(10000L).contains(repoId));
            otherNode.fireEvent(Event.resetCaches());
            assertTrue(mappings.getMappingRepositoriesForProject(10000L).contains(repoId));

            GlobalSettingsManager settings = component(GlobalSettingsManager.class);
            // Changing the setting alone leaves JGitAspects off; only the configuration event
            // turns it on, and the next one turns it off again.
            settings.setProcessBinariesType(GlobalSettingsManager.PROCESS_BINARIES_TYPE_REMOVE_SPECIFIED_BINARIES);
            assertFalse(JGitAspects.active.get());
            otherNode.fireEvent(Event.configuration(new ConfigurationEventData()));
            assertTrue(JGitAspects.active.get());
            settings.setProcessBinariesType(GlobalSettingsManager.PROCESS_BINARIES_TYPE_KEEP_ALL);
            otherNode.fireEvent(Event.configuration(new ConfigurationEventData()));
            assertFalse(JGitAspects.active.get());

            // Delete drops the node's manager, and the reindex event that follows brings it back.
            otherNode.fireEvent(Event.delete(repoId));
            assertNull(node.getGitManager(repoId));
            otherNode.fireEvent(Event.reindex("reindex-1", repoId, 1, false, false));
            assertNotNull(node.getGitManager(repoId));

            // A message on another channel and unreadable text on the event channel; the test only
            // requires that neither throws.
            wire.consumer.receive("Another channel", "not an event", "node2");
            wire.consumer.receive(ClusterEventService.EVENT_CHANNEL, "not an event", "node2");
        } finally {
            // Runs even when a check fails, so the extra dispatchers and the repository do not
            // outlast the test.
            dispatchers.unregisterDispatchers();
            TestHost.call("DELETE", "/rest/gitplugin/1.0/repository?id=" + repoId, "admin", "application/json", null);
        }
    }

    private static <T> T component(Class<T> type) {
        return ComponentAccessor.getOSGiComponentInstanceOfType(type);
    }

    /** A cluster of this node and one other: what this node sends, the other node's plug-in receives here. */
    private static final class Wire implements ClusterMessagingService, ClusterManager {
        /**
         * Holds only the most recently registered consumer, whatever channel it was registered
         * for.
         */
        ClusterMessageConsumer consumer;

        @Override
        public void registerListener(String channel, ClusterMessageConsumer consumer) {
            this.consumer = consumer;
        }

        @Override
        public void unregisterListener(String channel, ClusterMessageConsumer consumer) {
            this.consumer = null;
        }

        @Override
        public void sendRemote(String channel, String message) {
            // Every message sent is passed straight back in as if node2 had sent it, so one
            // service plays both nodes.
            consumer.receive(channel, message, "node2");
        }

        @Override
        public boolean isClustered() {
            return true;
        }

        @Override
        public String getNodeId() {
            return "node1";
        }

        @Override
        public Collection<Node> findLiveNodes() {
            // No live nodes and no nodes at all are reported; only isClustered and the node id
            // carry values.
            return List.of();
        }

        @Override
        public Set<Node> getAllNodes() {
            return Set.of();
        }
    }
}
