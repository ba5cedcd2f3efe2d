/*
 * Tests repository integrations created over the integration REST endpoint against local
 * GitHubServer and GitLabServer instances that serve bare repositories from a temporary folder.
 * create() posts the integration JSON and returns the new id; the tests then poll the
 * integration's aggregated manager with await, awaitEquals and children() until the expected
 * repositories appear. Covered cases are the following of added and removed repositories, GitLab
 * group paths with a JMESPath-style filter, the fixed public hosts reached through JVM proxy
 * properties, wrong tokens and groups, and paging in scan and fastScan. Each test stops its
 * servers in a finally block.
 */
package com.alnodex.jira.git.rest.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.remote.RemoteRepositories.await;
import static standin.remote.RemoteRepositories.awaitEquals;
import static standin.remote.RemoteRepositories.commit;

import com.alnodex.jira.git.services.ReindexSource;
import com.alnodex.jira.git.services.async.ReindexQueueManager;
import com.alnodex.jira.git.services.gitmanager.AggregatedGitManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.integration.ExternalApiService;
import com.alnodex.jira.git.services.integration.ExternalServiceFactory;
import com.alnodex.jira.git.services.integration.IntegrationType;
import com.alnodex.jira.git.services.props.GitProperties;
import com.alnodex.jira.git.utils.EncryptedString;
import com.atlassian.jira.component.ComponentAccessor;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.TestHost;
import standin.remote.GitHubServer;
import standin.remote.GitLabServer;
import standin.remote.RemoteServer;

/** Integrations over the REST API, against the stand-in GitHub and GitLab servers. */
class IntegrationResourceTest {

    private static final String PATH = "/rest/gitplugin/1.0/integration";
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * JUnit gives each test its own folder, so each server sees only the repositories its own test
     * committed.
     */
    @TempDir
    File folder;

    @Test
    void githubIntegrationClonesTheAccountsRepositoriesAndFollowsWhatIsAddedAndRemoved() throws Exception {
        commit(folder, "acme/app", "feature", "DEMO-1 work");
        commit(folder, "acme/lib", "main", "lib");
        // other/secret is outside alice's acme account, so the first wait expects only acme's two
        // repositories.
        commit(folder, "other/secret", "main", "not alice's");
        RemoteServer github = new GitHubServer(folder).user("alice", "tok-alice", "acme").start(0);
        try {
            int id = create("{\"type\":\"GITHUB_SERVER\",\"origin\":\"" + github.url() + "\",\"pat\":\"tok-alice\",\"displayName\":\"acme\"}");

            // children returns null until the count matches, so awaitEquals keeps polling instead
            // of failing on a half-loaded list.
            awaitEquals(Arrays.asList("acme/app", "acme/lib"), () -> children(id, 2));
            assertTrue(await(() -> integration(id).getRepositories().stream().anyMatch(r -> r.getBranches().containsKey("feature"))));

            // Adds acme/tool and deletes the bare acme/lib folder, so after the reindex the
            // integration must gain one repository and drop the other.
            commit(folder, "acme/tool", "main", "tool");
            FileUtils.deleteDirectory(new File(folder, "acme/lib.git"));
            reindex(id);
            // The added repository is loaded on the integration's own thread after the reindex.
            awaitEquals(Arrays.asList("acme/app", "acme/tool"), () -> children(id, 2));

            // The PUT body carries only displayName, and the read-back shows the rename applied.
            assertEquals(200, TestHost.call("PUT", PATH + "/" + id, "admin", "application/json", "{\"displayName\":\"renamed\"}").status);
            assertEquals("renamed", JSON.readTree(TestHost.get(PATH + "/" + id, "admin").body).path("integration").path("displayName").asText());
            assertEquals(200, TestHost.call("DELETE", PATH + "/" + id, "admin", null, null).status);
            // Deletion is asynchronous here; the manager disappears from
            // MultipleGitRepositoryManager some time after the 200.
            assertTrue(await(() -> ComponentAccessor.getOSGiComponentInstanceOfType(MultipleGitRepositoryManager.class).getGitManager(id) == null));
        } finally {
            github.stop();
        }
    }

    @Test
    void gitlabIntegrationTakesTheGroupsProjectsThroughTheFilterForItsProject() throws Exception {
        commit(folder, "team/app", "main", "app");
        commit(folder, "team/lib", "main", "lib");
        commit(folder, "bob/own", "main", "own");
        RemoteServer gitlab = new GitLabServer(folder).user("bob", "glpat-bob", "team").start(0);
        try {
            // The filter drops lib from the team group's projects, and bob/own is outside the
            // group path, so only team/app is expected.
            int id = create("{\"type\":\"GITLAB_SERVER\",\"origin\":\"" + gitlab.url() + "\",\"pat\":\"glpat-bob\",\"displayName\":\"team\","
                    + "\"apiPath\":\"/groups/team/projects\",\"apiFilter\":\"[?name != 'lib']\",\"global\":false,\"projectMappingIds\":[10001]}");

            awaitEquals(Arrays.asList("team/app"), () -> children(id, 1));
            JsonNode groups = JSON.readTree(TestHost.get(PATH + "/api/groups?projectKey=TEST", "admin").body);
            assertTrue(groups.path("mergeRequestEnabled").asBoolean(), groups.toString());
            // An unknown project key answers 400 and names the key in the body.
            TestHost.Response unknown = TestHost.get(PATH + "/api/groups?projectKey=NOPE", "admin");
            assertTrue(unknown.status == 400 && unknown.body.contains("NOPE"), unknown.body);
        } finally {
            gitlab.stop();
        }
    }

    @Test
    void githubAndGitlabOnTheirFixedHostsAreReachedThroughTheJvmProxySettings() throws Exception {
        commit(folder, "corp/site", "main", "site");
        // as(...) makes the servers answer for the fixed public host names, which are reached only
        // through the proxy set below.
        RemoteServer github = new GitHubServer(folder).user("erin", "tok-erin", "corp").as("api.github.com", "github.com").start(0);
        RemoteServer gitlab = new GitLabServer(folder).user("erin", "glpat-erin", "corp").as("gitlab.com").start(0);
        // These JVM-wide properties send HTTPS through RemoteServer's proxy while localhost and
        // 127.* stay direct; the finally block clears them so later tests do not use the proxy.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(RemoteServer.proxyPort()));
        System.setProperty("http.nonProxyHosts", "localhost|127.*");
        // Declared before the try so the finally block can delete whatever was created; an id
        // stays 0 if its create failed.
        int[] ids = new int[2];
        try {
            // No origin is given; the origins asserted below show each type picks its fixed public
            // host.
            ids[0] = create("{\"type\":\"GITHUB\",\"pat\":\"tok-erin\",\"displayName\":\"corp\",\"disableSslVerification\":true}");
            ids[1] = create("{\"type\":\"GITLAB\",\"pat\":\"glpat-erin\",\"displayName\":\"corp\",\"disableSslVerification\":true}");

            for (int id : ids) {
                awaitEquals(Arrays.asList("corp/site"), () -> children(id, 1));
                assertTrue(await(() -> integration(id).getRepositories().get(0).getBranches().containsKey("main")));
            }
            assertEquals("https://api.github.com", integration(ids[0]).getOrigin());
            assertEquals("https://gitlab.com", integration(ids[1]).getOrigin());
        } finally {
            for (int id : ids) {
                // sync=true is passed on the delete so cleanup is finished before the proxy
                // settings are cleared and the servers stop.
                TestHost.call("DELETE", PATH + "/" + id + "?sync=true", "admin", null, null);
            }
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
            System.clearProperty("http.nonProxyHosts");
            github.stop();
            gitlab.stop();
        }
    }

    @Test
    void refusesAWrongTokenAndAnUnknownGroup() throws Exception {
        commit(folder, "crew/app", "main", "app");
        RemoteServer github = new GitHubServer(folder).user("carol", "tok-carol", "crew").start(0);
        RemoteServer gitlab = new GitLabServer(folder).user("carol", "glpat-carol", "crew").start(0);
        try {
            // A wrong GitLab token is refused at creation with the message checked below.
            TestHost.Response wrong = TestHost.call("POST", PATH, "admin", "application/json",
                    "{\"type\":\"GITLAB_SERVER\",\"origin\":\"" + gitlab.url() + "\",\"pat\":\"wrong\",\"displayName\":\"wrong\"}");
            assertTrue(wrong.status >= 400 && wrong.body.contains("Wrong user name or password."), wrong.body);

            // A wrong GitHub token is still accepted at creation; the failure shows up only in the
            // integration's log.
            int githubId = create("{\"type\":\"GITHUB_SERVER\",\"origin\":\"" + github.url() + "\",\"pat\":\"wrong\",\"displayName\":\"wrong\"}");
            int groupId = create("{\"type\":\"GITLAB_SERVER\",\"origin\":\"" + gitlab.url() + "\",\"pat\":\"glpat-carol\","
                    + "\"displayName\":\"nope\",\"apiPath\":\"/groups/nope/projects\"}");
            assertTrue(await(() -> log(githubId).contains("GitHubException: Unauthorized")));
            assertTrue(await(() -> log(groupId).contains("404 Group Not Found")));
            // Both integrations that were created end with no repositories.
            assertTrue(integration(githubId).getRepositories().isEmpty() && integration(groupId).getRepositories().isEmpty());
        } finally {
            github.stop();
            gitlab.stop();
        }
    }

    @Test
    void listingsReadEveryPageAndTheFastScanStopsOneAfterItsMaximum() throws Exception {
        // 101 repositories, so a scan returning all 101 shows that every page of the listing was
        // read.
        for (int i = 0; i < 101; i++) {
            commit(folder, "many/r" + i, "main", "r" + i);
        }
        RemoteServer github = new GitHubServer(folder).user("dan", "tok-dan", "many").start(0);
        RemoteServer gitlab = new GitLabServer(folder).user("dan", "glpat-dan", "many").start(0);
        try {
            ExternalApiService githubApi = service(IntegrationType.GITHUB_SERVER, github, "tok-dan", null);
            ExternalApiService gitlabApi = service(IntegrationType.GITLAB_SERVER, gitlab, "glpat-dan", null);
            ExternalApiService filtered = service(IntegrationType.GITHUB_SERVER, github, "tok-dan", "[?ends_with(name, '7')]");

            assertEquals(101, githubApi.scan(null).size());
            assertEquals(101, gitlabApi.scan(null).size());
            // fastScan returns 31 of the 101, so it stops before the end of the listing.
            assertEquals(31, gitlabApi.fastScan(null).size());
            // Of r0 to r100, exactly r7, r17, r27 and so on up to r97 end in 7, which gives the 10
            // expected.
            assertEquals(10, filtered.scan(null).size());
        } finally {
            github.stop();
            gitlab.stop();
        }
    }

    /**
     * Builds an API service directly from GitProperties through the factory, bypassing the REST
     * endpoint; validate() runs before the service is returned.
     */
    private static ExternalApiService service(IntegrationType type, RemoteServer server, String pat, String apiFilter) {
        GitProperties props = new GitProperties(false);
        props.setIntegrationType(type);
        props.setOrigin(server.url());
        props.setEncryptedPat(EncryptedString.make(pat));
        props.setApiFilter(apiFilter);
        ExternalApiService api = ComponentAccessor.getOSGiComponentInstanceOfType(ExternalServiceFactory.class)
                .buildApi(new ExternalServiceFactory.ExternalServiceProperties(props));
        api.validate();
        return api;
    }

    private static int create(String json) throws Exception {
        TestHost.Response created = TestHost.call("POST", PATH, "admin", "application/json", json);
        // The create fails here on any non-200 answer, with the body in the message, so the
        // creates used in the wrong-token test rely on the endpoint accepting them.
        assertEquals(200, created.status, created.body);
        return JSON.readTree(created.body).path("integration").path("id").asInt();
    }

    private static AggregatedGitManager integration(int id) {
        // The cast assumes the id belongs to an integration; it returns null once the integration
        // is gone.
        return (AggregatedGitManager) ComponentAccessor.getOSGiComponentInstanceOfType(MultipleGitRepositoryManager.class).getGitManager(id);
    }

    /** The repositories of the integration, "group/name", once there are as many as expected. */
    private static List<String> children(int id, int expected) {
        // Names are sorted so they compare with the sorted expected lists; null is returned until
        // the count equals expected.
        List<String> names = integration(id).getRepositories().stream().map(r -> r.getGroup() + "/" + r.getDisplayName())
                .sorted().collect(Collectors.toList());
        return names.size() == expected ? names : null;
    }

    private static void reindex(int id) {
        // Queues a manual reindex and blocks until that item is processed.
        String item = ComponentAccessor.getOSGiComponentInstanceOfType(ReindexQueueManager.class).putToQueueReindex(id, ReindexSource.MANUAL, 24);
        ComponentAccessor.getOSGiComponentInstanceOfType(MultipleGitRepositoryManager.class).waitForReindexQueueProcessed(item, true);
    }

    private static String log(int id) throws Exception {
        // Reads the integration's log over REST, where connection errors such as a bad token or an
        // unknown group are recorded.
        return TestHost.get("/rest/gitplugin/1.0/repository/" + id + "/log", "admin").body;
    }
}
