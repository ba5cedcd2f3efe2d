/*
 * Tests the reindex webhook over HTTP. Before each test configure() turns the webhook on with
 * SECRET, no ignoring of unmatched payloads and no sleeping time. Most tests connect a new local
 * JGit repository over REST, post one payload shape to HOOK and count the webhook items queued for
 * that repository, where repository id 0 means a reindex of all. Handling is asynchronous and one
 * at a time. So positive checks poll with awaitQueued, and negative ones first call settle(),
 * whose marker repository is queued only after every earlier webhook is done.
 */
package com.alnodex.jira.git.rest.webhook;

import com.alnodex.jira.git.ao.dao.ReindexQueueDao;
import com.alnodex.jira.git.ao.model.ReindexQueueEntity;
import com.alnodex.jira.git.services.ReindexSource;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.sun.net.httpserver.HttpServer;
import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.TestHost;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The reindex webhook receiver over HTTP: each payload shape is matched to the connected repository
 * it names and queues its reindex (the indexing itself sits behind the licence).
 */
class ReindexWebHookResourceTest {

    private static final String SECRET = "hook-secret";
    private static final String HOOK = "/rest/gitplugin/webhook/1.0/reindex/" + SECRET;
    /**
     * Map.of gives an unmodifiable map, so extra headers are added through with().
     */
    private static final Map<String, String> JSON = Map.of("Content-Type", "application/json", "Accept", "application/json");

    @BeforeEach
    void enableWebhook() throws Exception {
        // Also undoes tests that turn the webhook off or change the ignore flag or sleeping time.
        configure(false, 0);
    }

    @Test
    void genericJsonPayloadQueuesTheRepositoryWithThatOrigin() throws Exception {
        Repo repo = connect("generic");
        // A generic payload names the repository by repository.git_http_url. Here .git is added to
        // the connected origin and it still matches.
        post(JSON, "{\"repository\":{\"git_http_url\":\"" + repo.origin + ".git\"}}");
        repo.awaitQueued(1);
    }

    @Test
    void formPayloadQueuesTheRepositoryWithThatOrigin() throws Exception {
        Repo repo = connect("form");
        String payload = "{\"repository\":{\"git_http_url\":\"" + repo.origin + "\"}}";
        // A form post carries the same JSON, URL-encoded, in a parameter named payload.
        post(Map.of("Content-Type", "application/x-www-form-urlencoded"), "payload=" + URLEncoder.encode(payload, "UTF-8"));
        repo.awaitQueued(1);
    }

    @Test
    void gitHubPushQueuesTheRepositoryAndPingQueuesNothing() throws Exception {
        Repo repo = connect("github");
        // Only clone_url carries the connected origin; git_url points at another address.
        String body = "{\"repository\":{\"id\":40001,\"git_url\":\"git://example.com/a.git\",\"clone_url\":\"" + repo.origin + ".git\"}}";
        // A ping, whether sent by POST or by GET, answers 200 but queues nothing.
        post(with(JSON, "X-GitHub-Event", "ping"), body);
        assertEquals(200, TestHost.send("GET", HOOK, Map.of("X-GitHub-Event", "ping"), null).status);
        settle();
        assertEquals(0, repo.queued());
        post(with(JSON, "X-GitHub-Event", "push"), body);
        repo.awaitQueued(1);
    }

    @Test
    void gitLabPushQueuesTheRepositoryOfItsProject() throws Exception {
        Repo repo = connect("gitlab");
        // GitLab names the repository in project.git_http_url; the SSH URL points elsewhere.
        post(with(JSON, "X-Gitlab-Event", "Push Hook"), "{\"object_kind\":\"push\",\"project_id\":15,\"project\":{\"id\":15,"
                + "\"git_http_url\":\"" + repo.origin + ".git\",\"git_ssh_url\":\"git@example.com:m/d.git\"}}");
        repo.awaitQueued(1);
    }

    @Test
    void azureDevOpsPushQueuesTheRepositoryAndOtherEventsNothing() throws Exception {
        Repo repo = connect("azure");
        String resource = "\"resource\":{\"repository\":{\"id\":\"1d55\",\"remoteUrl\":\"" + repo.origin + "\"}}";
        // An Azure DevOps event other than git.push is ignored, even with a repository that would
        // match.
        post(JSON, "{\"publisherId\":\"tfs\",\"eventType\":\"build.complete\"," + resource + "}");
        settle();
        assertEquals(0, repo.queued());
        post(JSON, "{\"publisherId\":\"tfs\",\"eventType\":\"git.push\"," + resource + "}");
        repo.awaitQueued(1);
    }

    @Test
    void awsNotificationOfAnUnknownRepositoryQueuesNoSingleRepositoryNorAll() throws Exception {
        Repo repo = connect("aws");
        int all = queued(0);
        // SNS puts the event inside Message as an escaped JSON string. The ARN names a repository
        // that is not connected.
        String message = "{\\\"Records\\\":[{\\\"awsRegion\\\":\\\"us-east-1\\\",\\\"eventSourceARN\\\":\\\"arn:aws:codecommit:us-east-1:9:other\\\"}]}";
        post(Map.of("Content-Type", "text/plain", "x-amz-sns-message-type", "Notification"),
                "{\"Type\":\"Notification\",\"Message\":\"" + message + "\",\"UnsubscribeURL\":\"http://localhost/unsubscribe\"}");
        settle();
        assertEquals(0, repo.queued());
        // Unlike a generic unmatched payload, this one does not queue a reindex of all, even with
        // ignoring turned off.
        assertEquals(all, queued(0));
    }

    @Test
    void awsSubscriptionConfirmationVisitsTheSubscribeUrl() throws Exception {
        // Port 0 lets the system choose a free port. The handler records the query of the first
        // request it receives.
        HttpServer sns = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        CompletableFuture<String> visited = new CompletableFuture<>();
        sns.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            // The response is sent and closed before the future completes.
            visited.complete(exchange.getRequestURI().getQuery());
        });
        sns.start();
        try {
            String url = "http://localhost:" + sns.getAddress().getPort() + "/?Action=ConfirmSubscription&Token=t1";
            post(Map.of("Content-Type", "text/plain", "x-amz-sns-message-type", "SubscriptionConfirmation"),
                    "{\"Type\":\"SubscriptionConfirmation\",\"Token\":\"t1\",\"SubscribeURL\":\"" + url + "\"}");
            // Waits at most 20 seconds for the confirmation visit.
            assertEquals("Action=ConfirmSubscription&Token=t1", visited.get(20, TimeUnit.SECONDS));
        } finally {
            sns.stop(0);
        }
    }

    @Test
    void putAndGetQueueReindexOfAllWhileHeadOnlyChecksTheSecret() throws Exception {
        int all = queued(0);
        // HEAD only checks the secret and queues nothing, while PUT queues a reindex of all.
        assertEquals(200, TestHost.send("HEAD", HOOK, Map.of(), null).status);
        assertEquals(200, TestHost.send("PUT", HOOK, Map.of(), null).status);
        awaitQueued(0, all + 1);
        // Waiting until the PUT's reindex has finished makes the GET queue a second item instead
        // of being merged into the first.
        awaitIdle(0);
        assertEquals(200, TestHost.send("GET", HOOK, Map.of(), null).status);
        awaitQueued(0, all + 2);
    }

    @Test
    void wrongSecretAndDisabledWebhookAreNotFound() throws Exception {
        // The secret is compared with case: the upper-case form gets 404 for every method, POST
        // included.
        String wrong = "/rest/gitplugin/webhook/1.0/reindex/" + SECRET.toUpperCase();
        for (String method : new String[] {"GET", "HEAD", "PUT"}) {
            assertEquals(404, TestHost.send(method, wrong, Map.of("Accept", "application/json"), null).status, method);
        }
        assertEquals(404, TestHost.send("POST", wrong, JSON, "{}").status);
        // With the webhook off, the correct secret also gets 404. The @BeforeEach method turns it
        // back on for the next test.
        TestHost.call("POST", "/rest/gitplugin/1.0/webhook", "admin", "application/json", "{\"reindexWebHookEnabled\":false}");
        assertEquals(404, TestHost.send("PUT", HOOK, Map.of("Accept", "application/json"), null).status);
    }

    @Test
    void unmatchedPayloadReindexesAllUnlessIgnored() throws Exception {
        int all = queued(0);
        String unknown = "{\"repository\":{\"git_http_url\":\"https://example.com/unknown.git\"}}";
        // With ignoring on, an unmatched payload queues nothing. With ignoring off, the same
        // payload queues a reindex of all.
        configure(true, 0);
        post(JSON, unknown);
        settle();
        assertEquals(all, queued(0));
        configure(false, 0);
        post(JSON, unknown);
        awaitQueued(0, all + 1);
    }

    @Test
    void originsMatchWithoutGitSuffixAndUrlEncoding() throws Exception {
        Repo repo = connect("with space");
        assertTrue(repo.origin.endsWith("with space"));
        // The space is sent as %20 and .git is added, and the origin still matches the stored
        // path.
        post(JSON, "{\"repository\":{\"git_http_url\":\"" + repo.origin.replace(" ", "%20") + ".git\"}}");
        repo.awaitQueued(1);
    }

    @Test
    void sleepingTimeDelaysTheReindex() throws Exception {
        Repo repo = connect("sleeping");
        // the date the indexer (behind the licence) records once it has indexed the repository
        Date indexed = new Date(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(1));
        // Sets the last indexed date to one minute ago.
        ComponentAccessor.getOSGiComponentInstanceOfType(MultipleGitRepositoryManager.class).getGitManager(repo.id).setLastIndexedDate(indexed);
        // Sleeping time of 5 minutes.
        configure(false, 5);
        post(JSON, "{\"repository\":{\"git_http_url\":\"" + repo.origin + "\"}}");
        repo.awaitQueued(1);
        // five minutes after the last indexing, or after now while the repository counts as being indexed
        long start = items(e -> e.getRepositoryId() == repo.id).get(0).getTimeToStart();
        // The start lies no earlier than the last indexing plus five minutes and no later than now
        // plus five minutes. With the last indexing one minute ago, the start falls between about
        // 4 and 5 minutes from now.
        assertTrue(start >= indexed.getTime() + TimeUnit.MINUTES.toMillis(5), String.valueOf(start));
        assertTrue(start <= System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5), String.valueOf(start));
    }

    private static void configure(boolean ignoreUnmatched, int sleepingTime) throws Exception {
        // Saves all four webhook settings together and requires this exact success body with no
        // errors.
        TestHost.Response saved = TestHost.call("POST", "/rest/gitplugin/1.0/webhook", "admin", "application/json",
                "{\"reindexWebHookEnabled\":true,\"reindexWebHookSecret\":\"" + SECRET + "\",\"ignoreUnmatchingWebhooks\":"
                        + ignoreUnmatched + ",\"sleepingTime\":" + sleepingTime + "}");
        assertEquals("{\"success\":true,\"errors\":[]}", saved.body);
    }

    private static void post(Map<String, String> headers, String body) throws Exception {
        assertEquals(200, TestHost.send("POST", HOOK, headers, body).status);
    }

    private static Map<String, String> with(Map<String, String> headers, String name, String value) {
        Map<String, String> all = new HashMap<>(headers);
        all.put(name, value);
        return all;
    }

    /** Webhooks are handled one after another: once a later one has queued its repository, the earlier ones are done. */
    private static void settle() throws Exception {
        // Each call connects a further repository named marker, since queued counts are taken per
        // repository id.
        Repo marker = connect("marker");
        post(JSON, "{\"repository\":{\"git_http_url\":\"" + marker.origin + "\"}}");
        marker.awaitQueued(1);
    }

    /** A new local repository, connected over REST, whose first reindex has finished. */
    private static Repo connect(String name) throws Exception {
        // The name becomes the last folder of a new temporary directory, so names with spaces
        // work. One empty commit gives the first reindex something to index.
        File folder = new File(Files.createTempDirectory("webhook").toFile(), name);
        try (Git git = Git.init().setDirectory(folder).call()) {
            git.commit().setMessage("DEMO-1 first").setAllowEmpty(true).call();
        }
        // The local path is the origin. global true connects it without a project scope.
        TestHost.Response created = TestHost.call("POST", "/rest/gitplugin/1.0/repository", "admin", "application/json",
                "{\"displayName\":\"" + name + "\",\"origin\":\"" + folder.getPath() + "\",\"global\":true}");
        Repo repo = new Repo(new ObjectMapper().readTree(created.body).get("id").asInt(), folder.getPath());
        // Waits for the first reindex after connecting, so a webhook sent afterwards is neither
        // merged into it nor counted against it.
        awaitIdle(repo.id);
        return repo;
    }

    /** The webhook-queued items for a repository (0: all), not those a reindex of all queued for it. */
    private static int queued(int repoId) {
        return items(e -> e.getRepositoryId() == repoId && StringUtils.isEmpty(e.getParentId())).size();
    }

    private static List<ReindexQueueEntity> items(Predicate<ReindexQueueEntity> filter) {
        // Reads up to 100000 webhook-sourced items. Items from other sources are never counted.
        return ComponentAccessor.getOSGiComponentInstanceOfType(ReindexQueueDao.class)
                .getReindexQueueItems(0, 100000, null, ReindexSource.WEB_HOOK, null, null, null)
                .stream().filter(filter).collect(Collectors.toList());
    }

    private static void awaitQueued(int repoId, int count) throws InterruptedException {
        // Polls at most 200 times, 100 ms apart, then requires exact equality, so more items than
        // expected also fail.
        for (int i = 0; i < 200 && queued(repoId) < count; i++) {
            Thread.sleep(100);
        }
        assertEquals(count, queued(repoId));
    }

    /** Waits until every item of the repository has finished, so a new request is neither merged nor seen as indexing. */
    private static void awaitIdle(int repoId) throws InterruptedException {
        ReindexQueueDao dao = ComponentAccessor.getOSGiComponentInstanceOfType(ReindexQueueDao.class);
        // Allows about 30 seconds, 300 polls of 100 ms, and looks at items from every source.
        for (int i = 0; i < 300; i++) {
            if (dao.getReindexQueueItems(0, 100000, null, null, null, null, null).stream()
                    .noneMatch(e -> e.getRepositoryId() == repoId && e.getFinished() == 0)) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Reindex of " + repoId + " did not finish");
    }

    /**
     * A connected repository's id and its local origin path, with shortcuts to the static queue
     * helpers.
     */
    private static final class Repo {
        final int id;
        final String origin;

        Repo(int id, String origin) {
            this.id = id;
            this.origin = origin;
        }

        int queued() {
            return ReindexWebHookResourceTest.queued(id);
        }

        void awaitQueued(int count) throws InterruptedException {
            ReindexWebHookResourceTest.awaitQueued(id, count);
        }
    }
}
