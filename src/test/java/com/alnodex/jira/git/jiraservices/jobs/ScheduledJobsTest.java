/*
 * Checks the plug-in's scheduled jobs inside the running host. Schedules are set by posting global
 * settings and read back from the scheduler as next run times. Each job's runJob is also called
 * directly, and its effect is checked in the reindex queue, the pack folder or the cache file. The
 * queue is shared with whatever else the host runs, so new tasks are found by taking a snapshot of
 * entity ids before a run. Settings that a test changes are posted back in a finally block.
 */
package com.alnodex.jira.git.jiraservices.jobs;

import com.alnodex.jira.git.ao.model.ReindexQueueEntity;
import com.alnodex.jira.git.services.ReindexSource;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.indexer.revisions.Indexing;
import com.alnodex.jira.git.utils.JiraUtils;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobId;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.transport.Daemon;
import org.junit.jupiter.api.Test;
import standin.TestHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static com.alnodex.jira.git.services.indexer.revisions.Indexing.queue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The scheduled jobs of the indexing: their schedules from the global settings, and what each run does. */
class ScheduledJobsTest {

    private static final String SETTINGS = "/rest/gitplugin/1.0/global-settings";

    @Test
    void schedulesComeFromTheGlobalSettings() throws Exception {
        // Sets a 7-minute reindex interval and switches the garbage-collection job to a cron that
        // fires at 03:02:00 every day; the cron is in the seconds-first form.
        settings("{\"reindexJobRunIntervalInMins\":7,\"gcAndRevisionValidationJobRunScheduleType\":\"CRON_EXPRESSION\","
                + "\"gcAndRevisionValidationJobRunCron\":\"0 2 3 * * ?\"}");
        try {
            long wait = next(RevisionIndexJob.class).getTime() - System.currentTimeMillis();
            // A next run about 7 minutes away is about 420000 ms, less the time spent since
            // rescheduling. The window (360000, 430000] leaves a little room on either side.
            assertTrue(wait > 6 * 60000 && wait <= 7 * 60000 + 10000, "next reindex in " + wait + " ms");
            Calendar gc = Calendar.getInstance();
            gc.setTime(next(GarbageCollectionJob.class));
            assertEquals(3, gc.get(Calendar.HOUR_OF_DAY));
            assertEquals(2, gc.get(Calendar.MINUTE));
        } finally {
            settings("{\"reindexJobRunIntervalInMins\":5,\"gcAndRevisionValidationJobRunScheduleType\":\"INTERVAL\"}");
        }
    }

    @Test
    void periodicReindexQueuesEveryRepository() throws Exception {
        int repoId = Indexing.connect("periodic", Indexing.path(Indexing.repository("periodic", "DEMO-1")), "");
        Set<String> before = ids();
        component(RevisionIndexJob.class).runJob(null);

        // Exactly one new entry with repository id 0 and operation value 1 must appear: the single
        // task for all repositories.
        ReindexQueueEntity all = added(before, 1);
        assertEquals(ReindexSource.PERIODIC_JOB, all.getReindexSource());
        assertEquals(20, all.getPriority());
        // The test waits for the parent task before reading its children, which must include the
        // repository connected above.
        Indexing.await(all.getEntityId());
        assertTrue(children(all).stream().anyMatch(child -> child.getRepositoryId() == repoId));
    }

    @Test
    void garbageCollectionPacksFetchedRepositoriesOverTheLimit() throws Exception {
        Path origins = Files.createTempDirectory("origins");
        Git git = Indexing.repository(origins.resolve("collected"), "DEMO-1 first");
        Daemon daemon = Indexing.serve(origins);
        // Sets a limit of 2 pack files; the clone reaches two packs below, and the job must reduce
        // them to one.
        settings("{\"gcJobMaxPackFilesCount\":2}");
        try {
            int repoId = Indexing.connect("collected", Indexing.url(daemon, "collected"), "");
            // The second commit is made after connecting, so the reindex fetches it into a second
            // pack, giving the two packs counted below.
            Indexing.commit(git, "b.txt", "DEMO-2 fetched in a second pack");
            Indexing.reindex(repoId, 0);
            File packs = new File(component(MultipleGitRepositoryManager.class).getGitManager(repoId).getAbsoluteRoot(), "objects/pack");
            assertEquals(2, packs.list((dir, name) -> name.endsWith(".pack")).length);

            Set<String> before = ids();
            component(GarbageCollectionJob.class).runJob(null);
            // The garbage-collection run is found as the one new all-repository entry with
            // operation value 2.
            ReindexQueueEntity all = added(before, 2);
            Indexing.await(all.getEntityId());
            // The pack count is checked only after the parent and every child task have finished.
            for (ReindexQueueEntity child : children(all)) {
                Indexing.await(child.getEntityId());
            }
            assertEquals(1, packs.list((dir, name) -> name.endsWith(".pack")).length);
        } finally {
            settings("{\"gcJobMaxPackFilesCount\":30}");
            daemon.stop();
        }
    }

    @Test
    void flushWritesTheIndexedRevisionsToDisk() throws Exception {
        Git git = Indexing.repository("flushed", "DEMO-1 first");
        int repoId = Indexing.connect("flushed", Indexing.path(git), "");
        Indexing.reindex(repoId, 0);
        component(FlushIndexedRevisionsCacheJob.class).runJob(null);

        File cache = new File(component(JiraUtils.class).getLocalHomeGitPluginDataFile(), "indexed-revisions-info-cache2");
        String flushed = new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8);
        // The file must contain the 40-character hex name of the commit that main points at.
        assertTrue(flushed.contains(git.getRepository().resolve("main").name()), flushed);
    }

    private static void settings(String json) throws Exception {
        TestHost.Response response = TestHost.call("POST", SETTINGS, "admin", "application/json", json);
        assertEquals("{\"success\":true}", response.body);
    }

    /**
     * Jobs are looked up under the fully qualified name of their class, and the scheduler's job
     * details give the next run time.
     */
    private static Date next(Class<?> job) {
        return ComponentAccessor.getComponent(SchedulerService.class).getJobDetails(JobId.of(job.getName())).getNextRunTime();
    }

    private static <T> T component(Class<T> type) {
        return ComponentAccessor.getOSGiComponentInstanceOfType(type);
    }

    private static Set<String> ids() {
        return queue().getItems(null, 10000, null, null, null, null, null).stream()
                .map(ReindexQueueEntity::getEntityId).collect(Collectors.toSet());
    }

    /** The one task of every repository and that operation queued since. */
    private static ReindexQueueEntity added(Set<String> before, int operation) {
        // Keeps entries missing from the snapshot whose repository id is 0. Anything but exactly
        // one such entry fails, with the list in the message.
        List<ReindexQueueEntity> added = queue().getItems(null, 10000, null, null, operation, null, null).stream()
                .filter(item -> !before.contains(item.getEntityId()) && item.getRepositoryId() == 0).collect(Collectors.toList());
        assertEquals(1, added.size(), added.toString());
        return added.get(0);
    }

    /**
     * The queue is read with the parent id as its last filter, and the answer is narrowed again to
     * items whose parent id equals it.
     */
    private static List<ReindexQueueEntity> children(ReindexQueueEntity parent) {
        return queue().getItems(null, 10000, null, null, null, null, parent.getEntityId()).stream()
                .filter(item -> parent.getEntityId().equals(item.getParentId())).collect(Collectors.toList());
    }
}
