/*
 * Runs the GitHub App flow end to end between the plugin's REST resource and actions and a local
 * GitHubServer serving bare repositories from a temporary folder. register() asks the plugin for a
 * manifest, posts it to the server as alice and follows the redirect back into GIJGitHubApps.jspa,
 * where the code is exchanged; visit() then opens the returned install page as alice to get the
 * setup redirect. The first test waits for the resulting aggregated manager to be indexed,
 * suspends and resumes it, and checks that a second reindex stores 51 pull requests; the second
 * deletes an app that was registered but never installed and checks how a missing or unknown state
 * is handled. Each test stops its server in a finally block.
 */
package com.alnodex.jira.git.rest.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.remote.RemoteRepositories.await;
import static standin.remote.RemoteRepositories.call;
import static standin.remote.RemoteRepositories.commit;

import com.alnodex.jira.git.action.repository.DeleteGithubAppPropertiesAction;
import com.alnodex.jira.git.ao.dao.GithubAppDao;
import com.alnodex.jira.git.ao.dao.MergeRequestDao;
import com.alnodex.jira.git.ao.model.GithubAppProperties;
import com.alnodex.jira.git.services.ReindexSource;
import com.alnodex.jira.git.services.async.ReindexQueueManager;
import com.alnodex.jira.git.services.gitmanager.AggregatedGitManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.util.UserManager;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.HostUsers;
import standin.TestHost;
import standin.remote.GitHubServer;
import standin.remote.RemoteServer;

/** The GitHub App lifecycle against the stand-in GitHub server: manifest, code exchange, installation, suspension, removal. */
class GithubAppResourceTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * JUnit gives each test its own folder, so repositories committed in one test are not served
     * in the other.
     */
    @TempDir
    File folder;

    @Test
    void registersAndInstallsAnAppWhoseTokensReadTheInstallationsRepositoriesAndSuspendsIt() throws Exception {
        // Only two of the three repositories belong to guild, and the manager below must end up
        // with exactly two, so other/x must stay outside the installation.
        commit(folder, "guild/app", "feature", "DEMO-1 work");
        commit(folder, "guild/lib", "main", "lib");
        commit(folder, "other/x", "main", "not the guild's");
        // Port 0 lets the server pick a free port; url() is then used both as the manifest origin
        // and to match the manager.
        RemoteServer github = new GitHubServer(folder).user("alice", "tok-alice", "guild").start(0);
        try {
            // The install page redirects back to the plugin's setup URL carrying an installation
            // id and setup_action=install.
            String setup = visit(register(github, "guild"), "alice:tok-alice");
            assertTrue(setup.matches(".*/secure/GIJGitHubApps.jspa\\?installation_id=\\d+&setup_action=install"), setup);
            // The absolute URL is cut at /secure/ so TestHost can request it as a path; the action
            // answers with a redirect to the repository list.
            assertTrue(TestHost.get(setup.substring(setup.indexOf("/secure/")), "admin").location.endsWith("GIJViewGitRepositories.jspa"));

            // await polls until the supplier gives a non-null value; requiring a last indexed date
            // makes it wait for the first indexing, not just for the manager to exist.
            AggregatedGitManager app = await(() -> ComponentAccessor.getOSGiComponentInstanceOfType(MultipleGitRepositoryManager.class)
                    .getAggregatedGitManagerList().stream().filter(i -> github.url().equals(i.getOrigin()) && i.getLastIndexedDate() != null)
                    .findFirst().orElse(null));
            assertEquals(2, app.getRepositories().size());
            // Branches are awaited separately because they can arrive after the repository list is
            // filled.
            assertTrue(await(() -> app.getRepositories().stream().anyMatch(r -> r.getBranches().containsKey("feature"))));

            String apps = "/rest/gitplugin/1.0/github-apps/" + app.getGithubAppId();
            // Suspend and unsuspend answer 204, but the flag on the manager changes later, so each
            // is awaited.
            assertEquals(204, TestHost.call("POST", apps + "/suspend", "admin", "application/json", null).status);
            assertTrue(await(() -> Boolean.TRUE.equals(app.getGithubAppSuspended())));
            assertEquals(204, TestHost.call("POST", apps + "/unsuspend", "admin", "application/json", null).status);
            assertTrue(await(() -> Boolean.FALSE.equals(app.getGithubAppSuspended())));

            SingleGitManager repository = app.getRepositories().stream().filter(r -> "app".equals(r.getDisplayName())).findFirst().get();
            // Creates 51 branches, each with a pull request into main: one more than the
            // 50-per-page search, so storing all 51 means a second page was read.
            for (int i = 1; i <= 51; i++) {
                commit(folder, "guild/app", "b" + i, "work " + i);
                call(github, "POST", "api/v3/repos/guild/app/pulls", "tok-alice", "{\"title\":\"PR " + i + "\",\"head\":\"b" + i + "\",\"base\":\"main\"}");
            }
            // the second fetch within a day asks for what changed since, through the GraphQL search (50 a page)
            String item = ComponentAccessor.getOSGiComponentInstanceOfType(ReindexQueueManager.class)
                    .putToQueueReindex(repository.getId(), ReindexSource.MANUAL, 24);
            // Blocks until the queued reindex item has been processed, so the count below sees its
            // results.
            ComponentAccessor.getOSGiComponentInstanceOfType(MultipleGitRepositoryManager.class).waitForReindexQueueProcessed(item, true);
            // A one-element array, because the lambda cannot assign to a local counter.
            int[] stored = {0};
            ComponentAccessor.getOSGiComponentInstanceOfType(MergeRequestDao.class).streamByRepoId(repository.getId(), entity -> stored[0]++);
            assertEquals(51, stored[0]);
        } finally {
            github.stop();
        }
    }

    @Test
    void deletesARegisteredAppNotInstalledAndRefusesAnUnknownState() throws Exception {
        RemoteServer github = new GitHubServer(folder).user("alice", "tok-alice", "guild").start(0);
        try {
            // Registering without visiting the install page leaves the app partially installed,
            // which the DAO query below relies on.
            register(github, "guild");
            GithubAppDao dao = ComponentAccessor.getOSGiComponentInstanceOfType(GithubAppDao.class);
            // Matches on this server's URL, since the app from the other test can still be listed.
            GithubAppProperties pending = Arrays.stream(dao.getPartiallyInstalledGithubApps())
                    .filter(p -> github.url().equals(p.getHostUrl())).findFirst().get();
            String entry = String.valueOf(pending.getAppId());
            // a callback without state, as a reload sends it, leaves the registered app as it is
            TestHost.get("/secure/GIJGitHubApps.jspa?code=abc", "admin");
            // The status is compared with the value read before the stateless callback, proving
            // that request changed nothing.
            assertEquals(pending.getStatus(), dao.githubAppPropsByAppId(pending.getAppId()).getStatus());
            assertTrue(TestHost.get("/secure/GIJDeleteGithubAppProperties.jspa?entryId=" + entry, "admin").body.contains("no licence"));

            // behind the licence gate: the action as the host creates it
            ((HostUsers) ComponentAccessor.getJiraAuthenticationContext())
                    .setCurrentUser(ComponentAccessor.getComponent(UserManager.class).getUserByName("admin"));
            DeleteGithubAppPropertiesAction action = (DeleteGithubAppPropertiesAction) TestHost.get().create(DeleteGithubAppPropertiesAction.class);
            action.setEntryId(entry);
            // doExecute removes the properties and answers "none"; doDefault afterwards finds no
            // such app and answers "error" with a message naming the entry id.
            assertEquals("none", action.doExecute());
            assertNull(dao.githubAppPropsByAppId(pending.getAppId()));
            assertEquals("error", action.doDefault());
            assertTrue(action.getErrorMessages().iterator().next().contains("GitHub App " + entry + ", which does not exist"));

            // An unknown state is refused with an error on the page instead of being exchanged.
            String wrongState = TestHost.get("/secure/GIJGitHubApps.jspa?code=abc&state=unknown", "admin").body;
            assertTrue(wrongState.contains("The state parameter of the GitHub App request is not valid."), wrongState);
        } finally {
            ((HostUsers) ComponentAccessor.getJiraAuthenticationContext()).setCurrentUser(null);
            github.stop();
        }
    }

    /**
     * Builds the manifest, posts it to the stand-in as the browser would (as alice), and follows
     * its redirect to the action, which exchanges the code; returns where the action sends the browser.
     */
    private static String register(RemoteServer github, String org) throws Exception {
        // jiraBaseUrl carries the host's real port, read from TestHost, so the address in the
        // answer points back at this running host.
        TestHost.Response intent = TestHost.call("PUT", "/rest/gitplugin/1.0/github-apps", "admin", "application/json",
                "{\"type\":\"GITHUB_APP_SERVER\",\"org\":\"" + org + "\",\"origin\":\"" + github.url() + "\",\"mappedData\":{\"global\":true},"
                        + "\"apiFilter\":\"\",\"jiraBaseUrl\":\"http://localhost:" + TestHost.get().getPort() + "/\"}");
        JsonNode answer = JSON.readTree(intent.body);
        HttpURLConnection post = (HttpURLConnection) new URL(answer.path("url").asText()).openConnection();
        // Redirects are not followed so the 302 and its Location header can be checked.
        post.setInstanceFollowRedirects(false);
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:tok-alice".getBytes(StandardCharsets.UTF_8)));
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The manifest node's toString is its JSON text, sent URL-encoded as the manifest form
        // field.
        post.getOutputStream().write(("manifest=" + URLEncoder.encode(answer.path("manifest").toString(), StandardCharsets.UTF_8))
                .getBytes(StandardCharsets.UTF_8));
        assertEquals(302, post.getResponseCode());
        String back = post.getHeaderField("Location");
        // The redirect target is cut at /secure/ and requested on the host; the action there
        // exchanges the code and answers 302, whose location is returned.
        TestHost.Response exchanged = TestHost.get(back.substring(back.indexOf("/secure/")), "admin");
        assertEquals(302, exchanged.status, exchanged.body);
        return exchanged.location;
    }

    /** A page of the stand-in as a logged-in user of it; where it sends the browser. */
    private static String visit(String url, String credentials) throws Exception {
        HttpURLConnection get = (HttpURLConnection) new URL(url).openConnection();
        // As in register, the redirect is read, not followed, so its Location can be returned.
        get.setInstanceFollowRedirects(false);
        get.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        assertEquals(302, get.getResponseCode());
        return get.getHeaderField("Location");
    }
}
