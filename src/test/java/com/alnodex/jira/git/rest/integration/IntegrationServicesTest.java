/*
 * Drives the plug-in's integration REST endpoint against local Gerrit, Azure DevOps and CodeCommit
 * servers and against a folder of repositories. Each test commits into bare repositories under the
 * temp folder, starts a server over them and posts an integration through create. It then polls
 * children and child until the sync has listed and cloned the expected repositories.
 * indexedCommits, pullRequests and reindex start the index work themselves, then read the results
 * over REST or from MergeRequestDao. proxy changes JVM-wide system properties, so every test that
 * turns it on turns it off again in its finally block.
 */
package com.alnodex.jira.git.rest.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.remote.RemoteRepositories.await;
import static standin.remote.RemoteRepositories.awaitEquals;
import static standin.remote.RemoteRepositories.branch;
import static standin.remote.RemoteRepositories.call;
import static standin.remote.RemoteRepositories.commit;

import com.alnodex.jira.git.ao.dao.MergeRequestDao;
import com.alnodex.jira.git.ao.model.MergeRequestEntity;
import com.alnodex.jira.git.services.ReindexSource;
import com.alnodex.jira.git.services.async.ReindexQueueManager;
import com.alnodex.jira.git.services.gitmanager.AggregatedGitManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.indexer.pullrequests.MergeRequestIndexManager;
import com.alnodex.jira.git.services.indexer.revisions.ReindexProgressMonitor;
import com.alnodex.jira.git.services.indexer.revisions.RevisionIndexUpdater;
import com.alnodex.jira.git.services.integration.ExternalServiceFactory;
import com.alnodex.jira.git.services.integration.IntegrationType;
import com.alnodex.jira.git.services.integration.aws.AwsApi;
import com.alnodex.jira.git.services.integration.model.ExternalRepository;
import com.alnodex.jira.git.services.props.GitProperties;
import com.alnodex.jira.git.utils.EncryptedString;
import com.atlassian.jira.component.ComponentAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.TestHost;
import standin.remote.AzureDevOpsServer;
import standin.remote.CodeCommitServer;
import standin.remote.GerritServer;
import standin.remote.RemoteServer;

/**
 * Gerrit, Azure DevOps, AWS CodeCommit and local-folder integrations over the REST API, against the
 * stand-in services; Azure DevOps and AWS at their fixed hosts through the JVM's proxy settings.
 * Indexing sits behind the licence check: the tests run the index updates the queue would run.
 */
class IntegrationServicesTest {

    /**
     * Base of the plug-in's REST resources; the helpers append resource paths to it.
     */
    private static final String PATH = "/rest/gitplugin/1.0/";
    /**
     * One mapper shared by create and indexedCommits, used only to read response bodies into
     * trees.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * JUnit gives each test a fresh directory; commit(folder, "team/app", ...) keeps a bare
     * repository at folder/team/app.git, which the servers then serve.
     */
    @TempDir
    File folder;

    @Test
    void gerritProjectsAreListedClonedIndexedAndBranched() throws Exception {
        commit(folder, "team/app", "main", "DEMO-1 work on Gerrit");
        commit(folder, "team/lib", "main", "lib");
        // Lies outside the user's group "team", so the listing awaited below must leave it out.
        commit(folder, "other/secret", "main", "not alice's");
        // The user is given a group, and that group limits which projects the integration may see.
        RemoteServer gerrit = new GerritServer(folder).user("alice", "http-pw", "team").start(0);
        try {
            int id = create("{\"type\":\"GERRIT\",\"origin\":\"" + gerrit.url() + "\",\"username\":\"alice\",\"password\":\"http-pw\","
                    + "\"displayName\":\"gerrit\"}");

            // children answers null until exactly two repositories exist, so awaitEquals keeps
            // polling until the sync has finished listing.
            awaitEquals(List.of("team/app", "team/lib"), () -> children(id, 2));
            SingleGitManager app = child(id, "team/app");
            // The server URL ends with a slash, so a project's origin is that URL with the project
            // path appended.
            assertEquals(gerrit.url() + "team/app", app.getOrigin());
            assertEquals(List.of("DEMO-1 work on Gerrit"), indexedCommits(app, "DEMO-1"));

            // The same URL creates the branch when baseSha is added and deletes it when it is sent
            // alone.
            String branches = "/rest/gitplugin/1.0/repository/" + app.getId() + "/branches?branchName=DEMO-1-fix";
            // Credentials are stored on the integration's id, not on the repository's, before any
            // branch is made on the remote.
            assertEquals(200, TestHost.call("PUT", "/rest/gitplugin/1.0/repository/" + id + "/pat", "admin", "application/json",
                    "{\"username\":\"alice\",\"password\":\"http-pw\"}").status);
            assertEquals(200, TestHost.call("PUT", "/rest/gitplugin/1.0/repository/" + app.getId() + "/mainBranch?name=main", "admin",
                    "application/json", null).status);
            TestHost.Response made = TestHost.call("POST", branches + "&baseSha=main", "admin", "application/json", null);
            assertEquals(200, made.status, made.body);
            // Reading the ref straight from the server's bare repository shows the branch was made
            // on the remote, not only in the plug-in's clone.
            try (Git git = Git.open(new File(folder, "team/app.git"))) {
                assertTrue(git.getRepository().exactRef("refs/heads/DEMO-1-fix") != null);
            }
            // Waits until the clone has fetched the new branch, so the delete that follows acts on
            // a branch the plug-in already knows.
            await(() -> app.getBranches().containsKey("DEMO-1-fix"));
            assertEquals(200, TestHost.call("DELETE", branches, "admin", "application/json", null).status);
        } finally {
            gerrit.stop();
        }
    }

    @Test
    void azureDevOpsAtItsFixedHostsIsListedClonedIndexedWithItsPullRequests() throws Exception {
        commit(folder, "acme/web/site", "feature", "DEMO-2 work on Azure");
        commit(folder, "acme/web/api", "main", "api");
        commit(folder, "other/web/x", "main", "not alice's");
        // as() makes this server answer for the two fixed hosts; with proxy(true), HTTPS requests
        // for those hosts reach it through the proxy.
        RemoteServer azure = new AzureDevOpsServer(folder).user("alice", "pat-alice", "acme").as("dev.azure.com", "app.vssps.visualstudio.com").start(0);
        proxy(true);
        try {
            // No origin is given, so the integration goes to the fixed host.
            // disableSslVerification lets it accept the certificate this server presents there.
            int id = create("{\"type\":\"AZURE\",\"pat\":\"pat-alice\",\"displayName\":\"acme\",\"disableSslVerification\":true}");

            // Names come from name(), so group "acme/web" and repository "site" give
            // "acme/web/site".
            awaitEquals(List.of("acme/web/api", "acme/web/site"), () -> children(id, 2));
            SingleGitManager site = child(id, "acme/web/site");
            assertEquals("https://dev.azure.com/acme/web/_git/site", site.getOrigin());
            assertEquals(List.of("DEMO-2 work on Azure"), indexedCommits(site, "DEMO-2"));
            openPullRequest(id, site, "{\"pat\":\"pat-alice\"}", "AZURE");
            // pullRequests reindexes the repository first, so the request just opened is stored
            // under the remote's id "1".
            assertEquals(Map.of("1", "ACTIVE"), pullRequests(site));
            // behind the licence check: the pull-request step of the index update
            ComponentAccessor.getOSGiComponentInstanceOfType(MergeRequestIndexManager.class).updateMergeRequestIndex(site);
            // Reads the issue's pull-request panel over REST to check that the index update made
            // the new request visible on DEMO-2.
            String shown = TestHost.get(PATH + "issuegitdetails/issue/DEMO-2/pullRequest?showHidden=PULL_REQUESTS_GROUP", "admin").body;
            assertTrue(shown.contains("\"title\":\"DEMO-2 feature\""), shown);
        } finally {
            proxy(false);
            azure.stop();
        }
    }

    @Test
    void awsCodeCommitAtItsRegionalEndpointIsListedClonedSignedAndIndexedWithItsPullRequests() throws Exception {
        commit(folder, "us-east-1/shop", "feature", "DEMO-3 work on CodeCommit");
        // A second region that the integration below does not name; the listing of one repository
        // shows it is left out.
        commit(folder, "eu-west-1/elsewhere", "main", "another region");
        RemoteServer aws = new CodeCommitServer(folder, "us-east-1", "eu-west-1").user("AKIAALICE", "secret-alice", "us-east-1", "eu-west-1").start(0);
        proxy(true);
        try {
            int id = create("{\"type\":\"AWS\",\"username\":\"AKIAALICE\",\"password\":\"secret-alice\",\"awsRegion\":\"us-east-1\","
                    + "\"displayName\":\"shop\",\"disableSslVerification\":true}");

            // CodeCommit repositories have no group, so name() gives only "shop".
            awaitEquals(List.of("shop"), () -> children(id, 1));
            SingleGitManager shop = child(id, "shop");
            // The origin uses the regional CodeCommit endpoint that the proxy routes to this
            // server.
            assertEquals("https://git-codecommit.us-east-1.amazonaws.com/v1/repos/shop", shop.getOrigin());
            assertEquals(List.of("DEMO-3 work on CodeCommit"), indexedCommits(shop, "DEMO-3"));
            openPullRequest(id, shop, "{\"username\":\"AKIAALICE\",\"password\":\"secret-alice\"}", "AWS");
            // Only the state is checked, since the id is whatever the server assigned.
            assertEquals(List.of("OPEN"), List.copyOf(pullRequests(shop).values()));
        } finally {
            proxy(false);
            aws.stop();
        }
    }

    @Test
    void localFolderIntegrationTakesTheRepositoriesDownToItsDepthAndFollowsTheFolder() throws Exception {
        File space = new File(folder, "space");
        // A working repository at depth two, with an empty commit that refers to DEMO-4.
        try (Git git = Git.init().setDirectory(new File(space, "a/one")).call()) {
            git.commit().setMessage("DEMO-4 local work").setAllowEmpty(true).call();
        }
        // A bare repository; its ".git" suffix is dropped from the listed name "two".
        Git.init().setBare(true).setDirectory(new File(space, "b/two.git")).call().close();
        // At depth three, below folderDepth 2, so it never shows up among the children.
        Git.init().setDirectory(new File(space, "c/d/too-deep")).call().close();
        int id = create("{\"type\":\"FILESPACE\",\"origin\":\"" + space + "/*\",\"folderDepth\":2,\"displayName\":\"space\"}");

        awaitEquals(List.of("one", "two"), () -> children(id, 2));
        SingleGitManager one = child(id, "one");
        // For a working repository the plug-in's root is its .git directory, not the working
        // folder.
        assertEquals(new File(space, "a/one/.git").getPath(), one.getAbsoluteRoot());
        assertEquals(List.of("DEMO-4 local work"), indexedCommits(one, "DEMO-4"));

        // Added at depth one after the first scan; the listing changes only once the integration
        // is reindexed.
        Git.init().setDirectory(new File(space, "three")).call().close();
        reindex(id);
        awaitEquals(List.of("one", "three", "two"), () -> children(id, 3));
    }

    @Test
    void refusesWrongCredentialsAnUnknownRegionAndAMissingFolder() throws Exception {
        commit(folder, "team/app", "main", "app");
        commit(folder, "acme/web/site", "main", "site");
        RemoteServer gerrit = new GerritServer(folder).user("alice", "http-pw", "team").start(0);
        RemoteServer azure = new AzureDevOpsServer(folder).user("alice", "pat-alice", "acme").start(0);
        try {
            // A wrong password still creates the integration with status 200; the failure shows up
            // only in its log once the sync runs.
            int gerritId = create("{\"type\":\"GERRIT\",\"origin\":\"" + gerrit.url() + "\",\"username\":\"alice\",\"password\":\"wrong\","
                    + "\"displayName\":\"wrong\"}");
            // The AZURE_DEVOPS type takes the server's own URL as origin, unlike AZURE, which uses
            // the fixed host.
            int azureId = create("{\"type\":\"AZURE_DEVOPS\",\"origin\":\"" + azure.url() + "\",\"username\":\"alice\",\"pat\":\"wrong\","
                    + "\"displayName\":\"wrong\"}");
            assertTrue(await(() -> log(gerritId).contains("Wrong user name or password.")));
            assertTrue(await(() -> log(azureId).contains("TF400813: The user is not authorized to access this resource.")));

            // An unknown region is refused when the integration is created, with no server
            // contacted, and the answer is 400.
            TestHost.Response region = TestHost.call("POST", PATH + "integration", "admin", "application/json",
                    "{\"type\":\"AWS\",\"username\":\"AKIAALICE\",\"password\":\"secret\",\"awsRegion\":\"mars-north-1\",\"displayName\":\"aws\"}");
            assertTrue(region.status == 400 && region.body.contains("The AWS region is not valid."), region.body);
            // A folder origin is checked for existence on creation, so nothing is stored for a
            // missing folder.
            TestHost.Response missing = TestHost.call("POST", PATH + "integration", "admin", "application/json",
                    "{\"type\":\"FILESPACE\",\"origin\":\"" + folder + "/nowhere/*\",\"folderDepth\":1,\"displayName\":\"nowhere\"}");
            assertTrue(missing.status == 400 && missing.body.contains("does not exist"), missing.body);
        } finally {
            gerrit.stop();
            azure.stop();
        }
    }

    @Test
    void filtersKeepWhatTheyNameAndEveryPageIsRead() throws Exception {
        // 101 repositories under one group; the full count below shows that the scan read every
        // page the server returned.
        for (int i = 0; i < 101; i++) {
            commit(folder, "many/r" + i, "main", "r" + i);
        }
        commit(folder, "acme/web/site", "main", "site");
        commit(folder, "acme/web/api", "main", "api");
        // The user's group is "many" on Gerrit and "acme" on Azure DevOps, which keeps the other
        // repositories out of each scan.
        RemoteServer gerrit = new GerritServer(folder).user("dan", "http-dan", "many").start(0);
        RemoteServer azure = new AzureDevOpsServer(folder).user("dan", "pat-dan", "acme").start(0);
        try {
            assertEquals(101, scan(IntegrationType.GERRIT, gerrit, null).size());
            // Of r0 to r100, the names ending in 7 are r7, r17 and so on up to r97, which makes
            // ten.
            assertEquals(10, scan(IntegrationType.GERRIT, gerrit, "[?ends_with(name, '7')]").size());

            List<ExternalRepository> all = List.copyOf(scan(IntegrationType.AZURE_DEVOPS, azure, null));
            // The namespace is the organisation "acme", not the "acme/web" group seen in the
            // repository names.
            assertEquals(List.of("acme:api", "acme:site"), all.stream().map(r -> r.getNamespace() + ":" + r.getName()).sorted().collect(Collectors.toList()));
            // The filter reshapes the whole response, keeping count and only the entries of value
            // named "site".
            List<ExternalRepository> site = List.copyOf(scan(IntegrationType.AZURE_DEVOPS, azure, "{count: count, value: value[?name == 'site']}"));
            assertEquals(azure.url() + "acme/web/_git/site", site.get(0).getUri());
        } finally {
            gerrit.stop();
            azure.stop();
        }
    }

    @Test
    void pullRequestStatesFollowTheRemoteAndEveryPageIsRead() throws Exception {
        // Branches b1 to b101 with one commit each, so every pull request below has its own source
        // branch in both repositories.
        for (int i = 1; i <= 101; i++) {
            commit(folder, "acme/web/site", "b" + i, "work " + i);
            commit(folder, "us-east-1/shop", "b" + i, "work " + i);
        }
        RemoteServer azure = new AzureDevOpsServer(folder).user("alice", "pat-alice", "acme").as("dev.azure.com", "app.vssps.visualstudio.com").start(0);
        RemoteServer aws = new CodeCommitServer(folder, "us-east-1").user("AKIAALICE", "secret-alice", "us-east-1").start(0);
        proxy(true);
        try {
            int azureId = create("{\"type\":\"AZURE\",\"pat\":\"pat-alice\",\"displayName\":\"acme\",\"disableSslVerification\":true}");
            int awsId = create("{\"type\":\"AWS\",\"username\":\"AKIAALICE\",\"password\":\"secret-alice\",\"awsRegion\":\"us-east-1\","
                    + "\"displayName\":\"shop\",\"disableSslVerification\":true}");
            // Used this way, await answers the supplier's first non-null value, so child is only
            // asked for once the listing is complete.
            SingleGitManager site = await(() -> children(azureId, 1) == null ? null : child(azureId, "acme/web/site"));
            SingleGitManager shop = await(() -> children(awsId, 1) == null ? null : child(awsId, "shop"));
            // CodeCommit pull requests are opened through AwsApi with the same region and
            // credentials, while Azure DevOps ones go over its REST API with the PAT.
            AwsApi awsApi = new AwsApi("us-east-1", "AKIAALICE", EncryptedString.make("secret-alice"));
            for (int i = 1; i <= 101; i++) {
                call(azure, "POST", "acme/_apis/git/repositories/site/pullRequests", "pat-alice",
                        "{\"title\":\"PR " + i + "\",\"sourceRefName\":\"refs/heads/b" + i + "\",\"targetRefName\":\"refs/heads/main\"}");
                awsApi.createMergeRequest("shop", "b" + i, "main", null, "PR " + i, null);
            }
            // 101 stored requests show that the reindex read every page of the remote's
            // pull-request list.
            assertEquals(101, pullRequests(site).size());
            assertEquals(101, pullRequests(shop).size());

            for (String repository : new String[] {"acme/web/site", "us-east-1/shop"}) {
                // Moves main to a new commit made on b1, so request 1 counts as merged on the
                // remote.
                branch(folder, repository, "main", commit(folder, repository, "b1", "more work"));
                // A null target deletes b2, which ends request 2 without a merge; request 3 is
                // left open.
                branch(folder, repository, "b2", null);
            }
            Map<String, String> azureStates = pullRequests(site);
            Map<String, String> awsStates = pullRequests(shop);
            // Azure DevOps numbers the requests 1, 2, 3 in the order they were made.
            assertEquals("COMPLETED ABANDONED ACTIVE", azureStates.get("1") + " " + azureStates.get("2") + " " + azureStates.get("3"));
            // The TreeMap orders CodeCommit's ids numerically, and the first three keys are taken
            // as requests 1 to 3.
            List<String> awsIds = List.copyOf(awsStates.keySet());
            assertEquals("MERGED CLOSED OPEN", awsStates.get(awsIds.get(0)) + " " + awsStates.get(awsIds.get(1)) + " " + awsStates.get(awsIds.get(2)));
        } finally {
            proxy(false);
            azure.stop();
            aws.stop();
        }
    }

    /** Points the JVM's HTTPS proxy at the stand-ins' CONNECT proxy (AWS SDK: no certificate check), or clears it. */
    private static void proxy(boolean on) throws Exception {
        // Localhost and 127.* addresses stay off the proxy, so only the fixed hosts are routed
        // through it.
        String[][] settings = {{"https.proxyHost", "127.0.0.1"}, {"https.proxyPort", String.valueOf(RemoteServer.proxyPort())},
                {"http.nonProxyHosts", "localhost|127.*"}, {"com.amazonaws.sdk.disableCertChecking", "true"}};
        for (String[] setting : settings) {
            if (on) {
                System.setProperty(setting[0], setting[1]);
            } else {
                // Turning the proxy off clears each property instead of restoring an earlier
                // value.
                System.clearProperty(setting[0]);
            }
        }
    }

    private static int create(String json) throws Exception {
        // Posts the integration as admin; any status other than 200 fails the test and shows the
        // body.
        TestHost.Response created = TestHost.call("POST", PATH + "integration", "admin", "application/json", json);
        assertEquals(200, created.status, created.body);
        // Jackson's path() and asInt() give 0 when the response has no integration.id.
        return JSON.readTree(created.body).path("integration").path("id").asInt();
    }

    private static AggregatedGitManager integration(int id) {
        // The cast holds only for ids of integrations; the id of a single repository would fail
        // here with ClassCastException.
        return (AggregatedGitManager) ComponentAccessor.getOSGiComponentInstanceOfType(MultipleGitRepositoryManager.class).getGitManager(id);
    }

    /** The repositories of the integration, "group/name", once there are as many as expected. */
    private static List<String> children(int id, int expected) {
        // Each repository is named "group/name" and the list is sorted, so it can be compared with
        // a sorted expected list.
        List<String> names = integration(id).getRepositories().stream().map(IntegrationServicesTest::name).sorted().collect(Collectors.toList());
        return names.size() == expected ? names : null;
    }

    /** The repository of the integration, once it is cloned. */
    private static SingleGitManager child(int id, String name) throws Exception {
        // orElseThrow fails at once if the name is not listed, so callers first wait for children
        // to match.
        SingleGitManager child = integration(id).getRepositories().stream().filter(r -> name.equals(name(r))).findFirst().orElseThrow();
        // A repository with no branches yet has not finished cloning.
        await(() -> !child.getBranches().isEmpty());
        return child;
    }

    private static String name(SingleGitManager repository) {
        // With group "acme/web" and display name "site" this gives "acme/web/site"; without a
        // group it is the display name alone.
        return repository.getGroup() == null ? repository.getDisplayName() : repository.getGroup() + "/" + repository.getDisplayName();
    }

    /** Behind the licence check: the index update of the repository; then the messages of the issue's commits over REST. */
    private static List<String> indexedCommits(SingleGitManager repository, String issueKey) throws Exception {
        // Runs the revision index update for the repository directly, without putting it on the
        // reindex queue.
        ComponentAccessor.getOSGiComponentInstanceOfType(RevisionIndexUpdater.class).updateIndexLocally("integration-test", repository,
                new ReindexProgressMonitor(), Locale.ENGLISH, 0, true, false);
        List<String> messages = new java.util.ArrayList<>();
        JSON.readTree(TestHost.get(PATH + "issues/" + issueKey + "/commits", "admin").body).path("commits")
                .forEach(commit -> messages.add(commit.path("message").asText().trim()));
        return messages;
    }

    /** Opens a pull request from feature into main through the plug-in, with the admin's credentials for the integration. */
    private static void openPullRequest(int integrationId, SingleGitManager repository, String credentials, String type) throws Exception {
        // Stores the admin's credentials on the integration; the pull request itself is opened on
        // the repository's own id.
        assertEquals(200, TestHost.call("PUT", PATH + "repository/" + integrationId + "/pat", "admin", "application/json", credentials).status);
        TestHost.Response opened = TestHost.call("POST", PATH + "repository/" + repository.getId() + "/pullRequest", "admin", "application/json",
                "{\"baseBranch\":\"main\",\"compareBranch\":\"feature\",\"title\":\"DEMO-2 feature\",\"issueKey\":\"DEMO-2\",\"integrationType\":\"" + type + "\"}");
        assertEquals(200, opened.status, opened.body);
    }

    /** The states by id of the pull requests the repository's reindex stored. */
    private static Map<String, String> pullRequests(SingleGitManager repository) {
        // Reindexes through the queue and waits, so the DAO then holds the remote's current pull
        // requests and states.
        reindex(repository.getId());
        // Compares the ids as numbers, so "1", "2", "10" sort in that order rather than "1", "10",
        // "2"; an id that is not a number would throw.
        Map<String, String> states = new TreeMap<>((a, b) -> Integer.parseInt(a) - Integer.parseInt(b));
        ComponentAccessor.getOSGiComponentInstanceOfType(MergeRequestDao.class).streamByRepoId(repository.getId(),
                entity -> states.put(((MergeRequestEntity) entity).getExternalId(), ((MergeRequestEntity) entity).getMergeRequestState()));
        return states;
    }

    /** A scan of the service as the integration's sync runs it. */
    private static java.util.Set<ExternalRepository> scan(IntegrationType type, RemoteServer server, String apiFilter) {
        // Builds the same properties the integration sync would use, without storing an
        // integration.
        GitProperties props = new GitProperties(false);
        props.setIntegrationType(type);
        props.setOrigin(server.url());
        // Gerrit authenticates with the user name and HTTP password; for Azure DevOps the PAT is
        // what is used, and the user name "all" is passed with it.
        props.setUsername(type == IntegrationType.GERRIT ? "dan" : "all");
        props.setEncryptedPassword(EncryptedString.make("http-dan"));
        props.setEncryptedPat(EncryptedString.make(type == IntegrationType.GERRIT ? "" : "pat-dan"));
        props.setApiFilter(apiFilter);
        return ComponentAccessor.getOSGiComponentInstanceOfType(ExternalServiceFactory.class)
                .buildApi(new ExternalServiceFactory.ExternalServiceProperties(props)).scan(null);
    }

    private static void reindex(int id) {
        // Queues a manual reindex of the repository or integration and blocks until that queue
        // item has been processed.
        String item = ComponentAccessor.getOSGiComponentInstanceOfType(ReindexQueueManager.class).putToQueueReindex(id, ReindexSource.MANUAL, 24);
        ComponentAccessor.getOSGiComponentInstanceOfType(MultipleGitRepositoryManager.class).waitForReindexQueueProcessed(item, true);
    }

    private static String log(int id) throws Exception {
        // The repository's error log as plain text, which the refusal test polls for the service's
        // own error messages.
        return TestHost.get(PATH + "repository/" + id + "/log", "admin").body;
    }
}
