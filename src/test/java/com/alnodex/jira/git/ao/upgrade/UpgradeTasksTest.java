/*
 * Runs the plug-in's ActiveObjects upgrade tasks against an H2 database kept in a temporary
 * folder, opened twice in a row on the same files. The first session applies only the tasks up to
 * model version 13 and writes a reindex web-hook row as data of that version. The second session
 * applies the whole list, must reach version 15 and rewrite that row, and a repeated upgrade must
 * leave later edits in place. The tasks are listed newest first, so the order they run in has to
 * come from their model versions rather than from their position in the list.
 */
package com.alnodex.jira.git.ao.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.alnodex.jira.git.ao.model.WebHookEntry;
import com.alnodex.jira.git.ao.upgrade.v1.SCRegistrationUpgradeV1;
import com.alnodex.jira.git.ao.upgrade.v10.GitRepositoryUpgradeV10;
import com.alnodex.jira.git.ao.upgrade.v11.GitRepositoryUpgradeV11;
import com.alnodex.jira.git.ao.upgrade.v12.GitWebHookEntryUpgradeV12;
import com.alnodex.jira.git.ao.upgrade.v13.SshKeyUpgradeV13;
import com.alnodex.jira.git.ao.upgrade.v14.GitWebHookEntryUpgradeV14;
import com.alnodex.jira.git.ao.upgrade.v15.ClearReindexQueueUpgradeV15;
import com.alnodex.jira.git.ao.upgrade.v2.PullRequestUpgradeV2;
import com.alnodex.jira.git.ao.upgrade.v3.GitRepositoryUpgradeV3;
import com.alnodex.jira.git.ao.upgrade.v4.GitRepositoryUpgradeV4;
import com.alnodex.jira.git.ao.upgrade.v5.GitRepositoryUpgradeV5;
import com.alnodex.jira.git.ao.upgrade.v6.GitRepositoryUpgradeV6;
import com.alnodex.jira.git.ao.upgrade.v7.GitRepositoryUpgradeV7;
import com.alnodex.jira.git.ao.upgrade.v8.GitRepositoryUpgradeV8;
import com.alnodex.jira.git.ao.upgrade.v9.GitRepositoryUpgradeV9;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.java.ao.DBParam;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.H2ActiveObjects;

class UpgradeTasksTest {

    @TempDir
    Path home;

    @Test
    void tasksRunOnceInModelVersionOrderOnAnEmptyDatabase() {
        // the PR index manager is used only for rows of the old pull request table, and there are none
        List<ActiveObjectsUpgradeTask> tasks = Arrays.asList(new ClearReindexQueueUpgradeV15(),
                new GitWebHookEntryUpgradeV14(), new SshKeyUpgradeV13(), new GitWebHookEntryUpgradeV12(),
                new GitRepositoryUpgradeV11(), new GitRepositoryUpgradeV10(), new GitRepositoryUpgradeV9(),
                new GitRepositoryUpgradeV8(), new GitRepositoryUpgradeV7(), new GitRepositoryUpgradeV6(),
                new GitRepositoryUpgradeV5(), new GitRepositoryUpgradeV4(), new GitRepositoryUpgradeV3(),
                new PullRequestUpgradeV2(null), new SCRegistrationUpgradeV1());
        // Keeps only the tasks whose model version is 13 or below, so versions 14 and 15 stay
        // pending for the second session.
        List<ActiveObjectsUpgradeTask> upToV13 = tasks.stream()
                .filter(t -> t.getModelVersion().compareTo(ModelVersion.valueOf("13")) <= 0).collect(Collectors.toList());
        // Both sessions open this same path, so the second one sees the tables and rows the first
        // one left behind.
        String database = home.resolve("ao").toString();

        try (H2ActiveObjects ao = new H2ActiveObjects(database)) {
            // The upgrade returns the model version the database reached after running the given
            // tasks.
            assertEquals(ModelVersion.valueOf("13"), ao.upgrade(upToV13));
            // A version-13 row with a sleeping time of 5, which the later tasks are expected to
            // change.
            ao.create(WebHookEntry.class, new DBParam("TYPE", WebHookEntry.Type.REINDEX),
                    new DBParam("IGNORE_UNMATCHING_WEBHOOKS", false), new DBParam("SLEEPING_TIME", 5));
        }
        try (H2ActiveObjects ao = new H2ActiveObjects(database)) {
            assertEquals(ModelVersion.valueOf("15"), ao.upgrade(tasks));
            WebHookEntry hook = ao.get(WebHookEntry.class, WebHookEntry.Type.REINDEX);
            // The 5 written at version 13 reads back as 0, so one of the pending tasks rewrote the
            // row.
            assertEquals(0, hook.getSleepingTime());
            assertFalse(hook.getIgnoreUnmatchingWebhooks());

            // A value set after the upgrade; rerunning every task at version 15 must not touch it,
            // so 7 is still read back.
            hook.setSleepingTime(7);
            hook.save();
            assertEquals(ModelVersion.valueOf("15"), ao.upgrade(tasks));
            assertEquals(7, ao.get(WebHookEntry.class, WebHookEntry.Type.REINDEX).getSleepingTime());
        }
    }
}
