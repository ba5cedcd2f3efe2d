/*
 * Builds a home folder that looks like an older install: an H2 store at model version 13 with a
 * web-hook row and two repository rows lacking newer values, plus host properties with one
 * migration already marked done. It then starts standin.Host in its own JVM on that folder and
 * checks the log for the migration tasks run, the version steps and the shutdown order, and checks
 * the data afterwards. A second start on the same folder must run nothing again. Another test
 * seeds a property that makes the host refuse the folder and exit. start launches the JVM, run
 * polls until the host is ready and then stops it, and started pulls values out of the log.
 */
package com.alnodex.jira.git.jiraservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnodex.jira.git.ao.model.GitRepository;
import com.alnodex.jira.git.ao.model.WebHookEntry;
import com.alnodex.jira.git.ao.upgrade.v13.SshKeyUpgradeV13;
import com.alnodex.jira.git.services.BuildProperties;
import com.alnodex.jira.git.services.props.GProperties;
import com.atlassian.activeobjects.external.ModelVersion;
import com.opensymphony.module.propertyset.PropertySet;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.java.ao.DBParam;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import standin.H2ActiveObjects;
import standin.HostProperties;

/**
 * The host program started and stopped in its own JVM on a home folder of an older version:
 * migrations and upgrade tasks run once in their order and are recorded, and on stop the
 * plug-in's jobs and executors go down.
 */
class HostRestartTest {

    /**
     * The property set holding the plug-in's migration markers; the tests both seed it and read
     * it.
     */
    private static final String MIGRATIONS = "jira.plugins.git";

    @TempDir
    Path dir;

    @Test
    @Timeout(300)
    void olderDatabaseIsMigratedOnceInOrderAndStopTakesThePluginDown() throws Exception {
        File home = dir.resolve("home").toFile();
        // Row ids are set while the seeding store is open and are read again after the host has
        // run.
        int half;
        int unmapped;
        try (H2ActiveObjects ao = new H2ActiveObjects(new File(home, "database/ao").getPath())) {
            // Runs only the version-13 task, so the database records 13 and the host's own upgrade
            // starts from there.
            ao.upgrade(List.of(new SshKeyUpgradeV13()));
            ao.migrate(GitRepository.class, WebHookEntry.class);
            // The same version-13 web-hook row as in the upgrade test; its sleeping time of 5 must
            // read 0 after the host has run.
            ao.create(WebHookEntry.class, new DBParam("TYPE", WebHookEntry.Type.REINDEX),
                    new DBParam("IGNORE_UNMATCHING_WEBHOOKS", false), new DBParam("SLEEPING_TIME", 5));
            Map<String, Object> row = repository("half");
            // This row has only the old GROUP column set; afterwards its group name must be "team"
            // and its state INITIALIZED.
            row.put("GROUP", "team");
            half = ao.create(GitRepository.class, row).getID();
            row = repository("unmapped");
            // This row already has a state and has all three flags false; afterwards it must be
            // global with ref-spec changes on.
            row.putAll(Map.of("STATE", GProperties.State.INITIALIZED, "GIT_VIEWER_ENABLED", false, "GLOBAL", false, "REF_SPEC_CHANGES", false));
            unmapped = ao.create(GitRepository.class, row).getID();
        }
        try (HostProperties properties = new HostProperties(new File(home, "database/host"))) {
            // Marks the cache-size settings migration as done in advance, and no task for it
            // appears in the expected list below.
            properties.buildCachingDefaultPropertySet(MIGRATIONS).setBoolean("git-plugin.migrated.general.settings.cache.size", true);
        }

        // Waits until the repository page shows "unmapped" as global, which holds only once its
        // migration has run, then returns the whole log of that run.
        String first = run(home, "/rest/gitplugin/1.0/repository", "\"displayName\":\"unmapped\"[^}]*\"global\":true");
        // The exact task names in the order they must start: eleven tasks, each run once.
        assertEquals(List.of("Create initial indexing statuses for repositories", "Init STARTED column",
                "Decouple GitHub App Properties and Git Managers", "Copy GROUP_NAME column", "Set GitLab Legacy type",
                "Fix web linking for AWS CodeCommit", "Sets 'Clone and index changes' flag to true to save backward compatibility",
                "Fix web linking for GitHub, GitLab diff.", "Sets the 'state' property to INITIALIZED for the existing repositories",
                "Migrate merge/pull requests to the Lucene indexes", "Fix web linking for GitLab 9.16."), started(first, "Started migration task: "));
        // Each line must end with the bare version number; adding one gives the version being
        // upgraded to, so 13 and 14 become 14 and 15, matching the two pending ActiveObjects
        // tasks.
        assertEquals(List.of("14", "15"), started(first, "Current version in database is ").stream()
                .map(v -> String.valueOf(Integer.parseInt(v) + 1)).collect(Collectors.toList()));
        // Both indexes must be positive and the executor shutdown must come after the job is
        // unregistered, so the jobs go down before the executor they feed.
        int jobsDown = first.indexOf("Unregistered job com.alnodex.jira.git.jiraservices.jobs.RevisionIndexJob");
        int executorsDown = first.indexOf("Executor RevisionIndexerExecutor is shutdown");
        assertTrue(jobsDown > 0 && executorsDown > jobsDown, first);
        assertTrue(first.contains("Executor ReindexWebhookExecutor is shutdown"), first);

        try (H2ActiveObjects ao = new H2ActiveObjects(new File(home, "database/ao").getPath())) {
            // An empty task list only reports the stored version, which must be 15.
            assertEquals(ModelVersion.valueOf("15"), ao.upgrade(List.of()));
            assertEquals(0, ao.get(WebHookEntry.class, WebHookEntry.Type.REINDEX).getSleepingTime());
            GitRepository migrated = ao.get(GitRepository.class, half);
            assertEquals(GProperties.State.INITIALIZED, migrated.getState());
            assertEquals("team", migrated.getGroupName());
            GitRepository global = ao.get(GitRepository.class, unmapped);
            assertTrue(global.isGlobal());
            assertTrue(global.isRefSpecChanges());
        }
        try (HostProperties properties = new HostProperties(new File(home, "database/host"))) {
            PropertySet records = properties.buildCachingDefaultPropertySet(MIGRATIONS);
            assertTrue(records.exists("git-plugin.migrated.repository.state.property"));
            assertTrue(records.exists("git-plugin.migrated.git.repository.4024"));
            // The build recorded for the plug-in's key must be 1.
            assertEquals(1, properties.buildCachingDefaultPropertySet("standin.upgrades").getInt(new BuildProperties().getPluginKey() + ".build"));
        }

        // A second start on the same home; this page only has to answer with success.
        String second = run(home, "/rest/gitplugin/1.0/global-settings", "\"success\":true");
        // On the second start no migration task or patch runs, because all of them were recorded
        // by the first start.
        assertEquals(List.of(), started(second, "Started migration task: "));
        assertFalse(second.contains("Started migration patch"), second);
    }

    @Test
    void databaseOfAVersionBefore3_2IsRefused() throws Exception {
        File home = dir.resolve("home").toFile();
        try (HostProperties properties = new HostProperties(new File(home, "database/host"))) {
            // A stored repository id counter that, per the test's name, marks a database older
            // than 3.2.
            properties.buildCachingDefaultPropertySet(MIGRATIONS).setInt("last.repo.id", 3);
        }
        // Port 0, because no page is requested; the host is expected to exit by itself.
        Process host = start(home, 0, dir.resolve("host.log").toFile());
        assertTrue(host.waitFor(120, TimeUnit.SECONDS));
        // The refusal ends the host with exit code 1 and the reason is written to its log.
        assertEquals(1, host.exitValue());
        assertTrue(Files.readString(dir.resolve("host.log")).contains("too old to be upgraded"));
    }

    /** A local repository's row as an older version left it: no state, no group name. */
    private Map<String, Object> repository(String name) throws Exception {
        File root = dir.resolve(name).toFile();
        // A real empty git repository, so the row's root and origin point at something that
        // exists.
        Git.init().setDirectory(root).call().close();
        return new HashMap<>(Map.of("ROOT", root.getPath(), "ABSOLUTE_ROOT", true, "ORIGIN", root.getPath(),
                "DISPLAY_NAME", name, "ENABLE_FETCHES", false));
    }

    /**
     * Starts the host on the home folder, waits until the plug-in has started and the page's answer
     * holds the pattern, stops the host and returns its output.
     */
    private String run(File home, String page, String pattern) throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port; the socket is closed again so the host
        // can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Each run writes its own log file, so the second start's output is not mixed with the
        // first.
        Path log = Files.createTempFile(dir, "host", ".log");
        Process host = start(home, port, log.toFile());
        try {
            // Both must hold: the startup line is in the log and the page's answer matches the
            // pattern.
            while (!(Files.readString(log).contains("plugin startup completed!") && answers(port, page, pattern))) {
                // If the host died while the test waited, this fails at once and shows the log.
                assertTrue(host.isAlive(), Files.readString(log));
                Thread.sleep(100);
            }
        } finally {
            // destroy asks the host JVM to stop, which runs its stop path; the log is read only
            // after waitFor, so the shutdown lines are in it.
            host.destroy();
            assertTrue(host.waitFor(120, TimeUnit.SECONDS));
        }
        return Files.readString(log);
    }

    private static Process start(File home, int port, File log) throws Exception {
        // Uses the same Java installation and class path as the test JVM, with the port and home
        // passed as system properties.
        return new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dhost.port=" + port, "-Dhost.home=" + home, "standin.Host")
                .redirectErrorStream(true).redirectOutput(log).start();
    }

    private static boolean answers(int port, String page, String pattern) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + page).openConnection();
            // Basic authentication for the user admin with password admin.
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
            return Pattern.compile(pattern).matcher(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).find();
        } catch (Exception notYet) {
            return false;
        }
    }

    /** What follows the prefix on each line of the output that holds it, in order. */
    private static List<String> started(String output, String prefix) {
        // For example, the line "Started migration task: Init STARTED column" with that prefix
        // gives "Init STARTED column".
        return output.lines().filter(l -> l.contains(prefix)).map(l -> l.substring(l.indexOf(prefix) + prefix.length()))
                .collect(Collectors.toList());
    }
}
