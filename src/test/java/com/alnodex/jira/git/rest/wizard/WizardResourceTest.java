package com.alnodex.jira.git.rest.wizard;

import com.alnodex.jira.git.utils.URIType;

import java.io.File;
import java.net.InetSocketAddress;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.Daemon;
import org.junit.jupiter.api.Test;
import standin.TestForm;
import standin.TestGit;
import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The connection wizard: check, validate and connect a repository served over git://, cloned in the background. */
class WizardResourceTest {

    private static final String REST = "/rest/gitplugin/1.0";

    /**
     * Posts the origin to check-connection as admin. The origin is pasted into the JSON unescaped,
     * so it must contain no quotes or backslashes.
     */
    private static TestHost.Response check(String origin) throws Exception {
        return TestHost.call("POST", REST + "/wizard/check-connection", "admin", "application/json", "{\"origin\":\"" + origin + "\"}");
    }

    /**
     * Builds the fields as alternating names and values: the origin, empty credentials and
     * disableSslVerification false, followed by any extra pairs from more, such as mappingData and
     * its JSON.
     */
    private static TestHost.Response form(String method, String path, String origin, String... more) throws Exception {
        String[] parts = {"origin", origin, "username", "", "password", "", "passphrase", "", "disableSslVerification", "false"};
        String[] all = new String[parts.length + more.length];
        System.arraycopy(parts, 0, all, 0, parts.length);
        System.arraycopy(more, 0, all, parts.length, more.length);
        return TestForm.send(method, REST + path, "admin", all);
    }

    @Test
    void checksValidatesAndClonesARepositoryIntoTheHome() throws Exception {
        File bare = TestGit.bareRepository();
        // Port 0 lets the system pick a free port, which is read back later through getAddress.
        Daemon daemon = new Daemon(new InetSocketAddress("127.0.0.1", 0));
        Repository served = new FileRepositoryBuilder().setGitDir(bare).build();
        // Every requested name resolves to the one served repository. incrementOpen offsets the
        // close the daemon applies after serving, so the shared instance stays usable across
        // fetches.
        daemon.setRepositoryResolver((client, name) -> {
            served.incrementOpen();
            return served;
        });
        daemon.start();
        try {
            String origin = "git://127.0.0.1:" + daemon.getAddress().getPort() + "/wizard.git";
            TestHost.Response checked = check(origin);
            assertEquals(200, checked.status, checked.body);
            assertEquals("GIT", new ObjectMapper().readTree(checked.body).get("type").getTextValue());
            TestHost.Response validated = form("POST", "/wizard/validate", origin);
            assertEquals("{\"success\":true,\"needPassphrase\":false}", validated.body);

            // mappingData ties the repository to project 10001 rather than making it global. The
            // response carries the name it was connected under.
            TestHost.Response connected = form("PUT", "/repository/single/wizard_settings", origin,
                    "mappingData", "{\"global\":false,\"projectsIds\":[10001],\"gitViewerEnabled\":true}");
            assertEquals("wizard", new ObjectMapper().readTree(connected.body).get("repoName").getTextValue());

            JsonNode repository = null;
            // Polls every 100 ms for at most 100 rounds, about ten seconds, until the entry listed
            // for TEST with this origin has a root folder containing HEAD. If no entry ever
            // appears, repository stays null and the next line throws a NullPointerException.
            for (int wait = 0; wait < 100 && (repository == null || !new File(repository.get("root").getTextValue(), "HEAD").isFile()); wait++) {
                Thread.sleep(100);
                for (JsonNode each : new ObjectMapper().readTree(TestHost.get(REST + "/repository?projectKey=TEST", "admin").body).get("repositories")) {
                    if (origin.equals(each.get("origin").getTextValue())) {
                        repository = each;
                    }
                }
            }
            String root = repository.get("root").getTextValue();
            // The clone sits under data/git-plugin in a folder named by the ID, an underscore and
            // the name, for example 3_wizard for ID 3.
            assertTrue(root.endsWith("data/git-plugin/" + repository.get("id") + "_wizard"), root);
            assertTrue(new File(root, "HEAD").isFile(), "cloned");
        } finally {
            // Stopping the daemon in finally frees its port even when an assertion fails.
            daemon.stop();
        }
    }

    @Test
    void detectsTheKindOfOrigin() throws Exception {
        File plain = TestGit.repository();
        for (String origin : new String[] {plain.getPath(), "file://" + plain}) {
            assertEquals("LOCAL", new ObjectMapper().readTree(check(origin).body).get("type").getTextValue(), origin);
        }
        // The remaining kinds are checked on the parser alone, so the example hosts are never
        // contacted.
        assertEquals(URIType.HTTP, URIType.parseUri("https://example.com/team/app.git"));
        assertEquals(URIType.SSH, URIType.parseUri("git@example.com:team/app.git"));
        assertEquals(URIType.GIT, URIType.parseUri("git://example.com/team/app.git"));
    }

    @Test
    void refusesAnEmptyOrUnreachableOrigin() throws Exception {
        // With an empty origin, the message has two spaces where the origin would stand.
        assertEquals("The origin  is not a valid repository URL.", new ObjectMapper().readTree(check("").body).get("title").getTextValue());
        // No service is expected on loopback port 1, and the check reports that origin's host as
        // not valid.
        assertEquals("The host of git://127.0.0.1:1/x.git is not valid.",
                new ObjectMapper().readTree(check("git://127.0.0.1:1/x.git").body).get("title").getTextValue());
        // validate answers a nonexistent folder with status 400 and the same invalid-URL text that
        // check-connection puts in its title.
        TestHost.Response missing = form("POST", "/wizard/validate", "/no/such/folder");
        assertEquals(400, missing.status);
        assertTrue(missing.body.contains("The origin /no/such/folder is not a valid repository URL."), missing.body);
        // alice gets 403 for the same call admin is allowed to make.
        assertEquals(403, TestHost.call("POST", REST + "/wizard/check-connection", "alice", "application/json", "{\"origin\":\"/x\"}").status);
    }
}
