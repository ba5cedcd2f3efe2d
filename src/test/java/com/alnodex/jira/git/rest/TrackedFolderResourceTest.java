/*
 * Tests tracked folders over REST: scans of a local folder and of a Gerrit server, how failed
 * scans are reported, the data and repos pages of a folder created as an integration, and the list
 * of services. POST scan queues nothing here. Instead, run() builds a ScanTrackedRepoTask from
 * scan properties and runs it, and scan() or failure() then reads its uuid through GET
 * scan/{taskId}, expecting 200 or an error status. Gerrit servers serve repositories from the
 * test's temporary folder and are stopped in a finally block.
 */
package com.alnodex.jira.git.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.remote.RemoteRepositories.await;
import static standin.remote.RemoteRepositories.commit;

import com.alnodex.jira.git.services.async.ScanTrackedRepoTask;
import com.alnodex.jira.git.services.async.ScanningManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.integration.ExternalServiceFactory;
import com.alnodex.jira.git.services.integration.IntegrationType;
import com.alnodex.jira.git.utils.EncryptedString;
import com.alnodex.jira.git.utils.I18nManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.TestHost;
import standin.remote.GerritServer;
import standin.remote.RemoteServer;

/**
 * Tracked folders over the REST API. Scanning sits behind the licence check: the scan that
 * {@code POST scan} would queue is run here as the scanning manager runs it, and read back through
 * {@code GET scan/{taskId}}.
 */
class TrackedFolderResourceTest {

    private static final String PATH = "/rest/gitplugin/1.0/trackedfolders/";
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * JUnit gives each test a fresh temporary folder, which holds the local repositories and the
     * data the Gerrit server serves.
     */
    @TempDir
    File folder;

    @Test
    void scanOfALocalFolderSeesTheRepositoryAddedToItOnTheNextScan() throws Exception {
        File space = new File(folder, "space");
        // Creates a non-bare repository two levels down, at a/one, within reach of depth 2.
        Git.init().setDirectory(new File(space, "a/one")).call().close();
        String request = "{\"type\":\"FILESPACE\",\"origin\":\"" + space + "/*\",\"folderDepth\":2}";
        // POST scan answers an empty taskId, so the scan is run through run() instead.
        assertEquals("", JSON.readTree(TestHost.call("POST", PATH + "scan", "admin", "application/json", request).body).path("taskId").asText(),
                "no licence: no scan is queued");

        assertEquals(List.of("one"), names(scan(IntegrationType.FILESPACE, space + "/*", null, null, 2)));
        // A bare repository is added between scans. The second scan lists it as two, without .git,
        // while its root keeps the full path.
        Git.init().setBare(true).setDirectory(new File(space, "b/two.git")).call().close();
        JsonNode second = scan(IntegrationType.FILESPACE, space + "/*", null, null, 2);
        assertEquals(List.of("one", "two"), names(second));
        assertTrue(second.path("finished").asBoolean() && second.path("success").asBoolean(), second.toString());
        assertEquals(new File(space, "b/two.git").getPath(), second.path("repositories").path(1).path("root").asText());
    }

    @Test
    void scanOfAServiceListsWhatItsUserSees() throws Exception {
        // There are three repositories, but alice is set up with team, so the scan as her lists
        // only the team ones and leaves out other/secret.
        commit(folder, "team/app", "main", "app");
        commit(folder, "team/lib", "main", "lib");
        commit(folder, "other/secret", "main", "not alice's");
        RemoteServer gerrit = new GerritServer(folder).user("alice", "http-pw", "team").start(0);
        try {
            JsonNode scanned = scan(IntegrationType.GERRIT, gerrit.url(), "alice", "http-pw", null);
            assertEquals(List.of("team/app", "team/lib"), names(scanned));
            assertEquals("GERRIT", scanned.path("integrationType").asText());
            // Roots are the server URL followed by the repository name.
            assertEquals(gerrit.url() + "team/app", scanned.path("repositories").path(0).path("root").asText());
        } finally {
            gerrit.stop();
        }
    }

    @Test
    void scansReportWrongCredentialsAnUnknownRegionAndAMissingFolder() throws Exception {
        commit(folder, "team/app", "main", "app");
        RemoteServer gerrit = new GerritServer(folder).user("alice", "http-pw", "team").start(0);
        try {
            // Each failure is read from the error body of the status resource: a bad password, an
            // unknown AWS region, and a missing folder at depth 1.
            assertTrue(failure(IntegrationType.GERRIT, gerrit.url(), "alice", "wrong", null, null).contains("Wrong user name or password."));
            assertTrue(failure(IntegrationType.AWS, null, "AKIAALICE", "secret", "mars-north-1", null).contains("The AWS region is not valid."));
            assertTrue(failure(IntegrationType.FILESPACE, folder + "/nowhere/*", null, null, null, 1).contains("does not exist"));

            // A Gerrit scan without a password is refused at once with 400 and a
            // required-parameter message.
            TestHost.Response noPassword = TestHost.call("POST", PATH + "scan", "admin", "application/json",
                    "{\"type\":\"GERRIT\",\"origin\":\"" + gerrit.url() + "\",\"username\":\"alice\"}");
            assertTrue(noPassword.status == 400 && noPassword.body.contains("The parameter Password is required."), noPassword.body);
            TestHost.Response notAdmin = TestHost.call("POST", PATH + "scan", "alice", "application/json", "{\"type\":\"FILESPACE\"}");
            assertTrue(notAdmin.status >= 400 && notAdmin.status < 500, notAdmin.body);
        } finally {
            gerrit.stop();
        }
    }

    @Test
    void dataReposAndServicesOfATrackedFolder() throws Exception {
        File space = new File(folder, "space");
        for (String name : new String[] {"alpha", "beta", "gamma"}) {
            Git.init().setDirectory(new File(space, name)).call().close();
        }
        // Creates the folder as a FILESPACE integration of depth 1 over the three repositories.
        TestHost.Response created = TestHost.call("POST", "/rest/gitplugin/1.0/integration", "admin", "application/json",
                "{\"type\":\"FILESPACE\",\"origin\":\"" + space + "/*\",\"folderDepth\":1,\"displayName\":\"space\"}");
        int id = JSON.readTree(created.body).path("integration").path("id").asInt();
        // The test polls with await until the manager lists all three repositories of the
        // integration, before any page is read.
        await(() -> ComponentAccessor.getOSGiComponentInstanceOfType(MultipleGitRepositoryManager.class).getGitManager(id)
                .getRepositories().size() == 3);

        JsonNode data = JSON.readTree(TestHost.get(PATH + "data?trackedFolderId=" + id, "admin").body);
        assertEquals("FILESPACE 3 space", data.path("integrationType").asText() + " " + data.path("totalCount").asInt() + " "
                + data.path("displayName").asText());
        // Offset 1 with limit 1 gives the second repository, beta, while totalCount still counts
        // all three.
        JsonNode page = JSON.readTree(TestHost.get(PATH + "repos?id=" + id + "&offset=1&limit=1", "admin").body);
        assertEquals(3, page.path("totalCount").asInt());
        assertEquals("beta", page.path("repositories").path(0).path("displayName").asText());
        // The filter %20GAM%20 decodes to GAM with spaces around it, and it still matches gamma
        // alone.
        JsonNode filtered = JSON.readTree(TestHost.get(PATH + "repos?id=" + id + "&limit=10&filter=%20GAM%20", "admin").body);
        assertEquals("1 gamma", filtered.path("totalCount").asInt() + " " + filtered.path("repositories").path(0).path("displayName").asText());

        // A single repository is connected to check that the data resource refuses ids that are
        // not integrations.
        int single = JSON.readTree(TestHost.call("POST", "/rest/gitplugin/1.0/repository", "admin", "application/json",
                "{\"displayName\":\"single\",\"origin\":\"" + new File(space, "alpha") + "\",\"global\":true}").body).path("id").asInt();
        TestHost.Response notIntegration = TestHost.get(PATH + "data?trackedFolderId=" + single, "admin");
        assertTrue(notIntegration.status >= 400 && notIntegration.body.contains("IsNotIntegrationException"), notIntegration.body);
        // An unknown id on the repos page is reported as NoSuchRepoException.
        TestHost.Response unknown = TestHost.get(PATH + "repos?id=99999&limit=1", "admin");
        assertTrue(unknown.status >= 400 && unknown.body.contains("NoSuchRepoException"), unknown.body);

        List<String> services = new ArrayList<>();
        JSON.readTree(TestHost.get(PATH + "services", "admin").body).path("services").forEach(s -> services.add(s.path("key").asText()));
        // containsAll only asks that these four keys be present; more services may be listed.
        assertTrue(services.containsAll(List.of("GERRIT", "AZURE_DEVOPS", "AWS", "FILESPACE")), services.toString());
    }

    /** Runs behind the licence check the scan that {@code POST scan} queues, and answers {@code GET scan/{taskId}}. */
    private static JsonNode scan(IntegrationType type, String origin, String user, String password, Integer depth) throws Exception {
        // run() has already finished the scan, so the status resource reads a completed result.
        TestHost.Response status = TestHost.get(PATH + "scan/" + run(type, origin, user, password, null, depth), "admin");
        assertEquals(200, status.status, status.body);
        return JSON.readTree(status.body);
    }

    /** The error {@code GET scan/{taskId}} reports for a scan that failed. */
    private static String failure(IntegrationType type, String origin, String user, String password, String region, Integer depth) throws Exception {
        // Any status of 400 or above counts as a failure; the body carries the error text.
        TestHost.Response status = TestHost.get(PATH + "scan/" + run(type, origin, user, password, region, depth), "admin");
        assertTrue(status.status >= 400, status.body);
        return status.body;
    }

    private static String run(IntegrationType type, String origin, String user, String password, String region, Integer depth) throws Exception {
        // TestHost.get() is called before the components are looked up from the host.
        TestHost.get();
        // The password goes in through EncryptedString.make, and the region and depth go in their
        // own slots. The task also gets the factory, the analysers history cache of the scanning
        // manager, the I18nManager and an English locale.
        ScanTrackedRepoTask task = new ScanTrackedRepoTask(new ExternalServiceFactory.ExternalServiceProperties(type, origin, user,
                EncryptedString.make(password), EncryptedString.NULL, false, null, null, depth, null, region, null),
                ComponentAccessor.getOSGiComponentInstanceOfType(ExternalServiceFactory.class),
                ComponentAccessor.getOSGiComponentInstanceOfType(ScanningManager.class).getAnalysersHistoryCache(),
                ComponentAccessor.getOSGiComponentInstanceOfType(I18nManager.class), Locale.ENGLISH);
        // run() executes on the test thread, so the scan has ended by the time the uuid is
        // returned.
        task.run();
        return task.getUuid().toString();
    }

    /**
     * Collects the display names of the scanned repositories, in the order of the answer.
     */
    private static List<String> names(JsonNode scanned) {
        List<String> names = new ArrayList<>();
        scanned.path("repositories").forEach(r -> names.add(r.path("displayName").asText()));
        return names;
    }
}
