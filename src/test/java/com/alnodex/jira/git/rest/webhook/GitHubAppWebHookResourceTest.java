/*
 * Registers a GitHub App once through GithubAppDao, in the state the manifest flow leaves it. It
 * then posts signed webhook events to that app's URL and watches MultipleGitRepositoryManager for
 * the integration and ReindexQueueDao for queued reindexes. Events are handled asynchronously, so
 * checks poll with await(). The second test relies on events being handled in order and uses a
 * later installation event to know the earlier ones are done. The integration carries over between
 * tests, and installed() reuses one that already exists.
 */
package com.alnodex.jira.git.rest.webhook;

import com.alnodex.jira.git.ao.dao.GithubAppDao;
import com.alnodex.jira.git.ao.dao.ReindexQueueDao;
import com.alnodex.jira.git.services.ReindexSource;
import com.alnodex.jira.git.services.gitmanager.AggregatedGitManager;
import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.integration.IntegrationType;
import com.atlassian.jira.component.ComponentAccessor;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.TestHost;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The GitHub App webhook receiver over HTTP: installation events of a registered app create and
 * update its integration, added repositories queue its reindex, and only signed events count.
 */
class GitHubAppWebHookResourceTest {

    /**
     * The key every accepted event is HMAC-signed with. appSecret is the value the dao returns at
     * registration and is the last segment of the webhook URL.
     */
    private static final String WEBHOOK_SECRET = "app-webhook-secret";
    private static String appSecret;

    /** The app as the manifest flow leaves it once the hosting service has created it (that exchange needs the service). */
    @BeforeAll
    static void registerApp() throws Exception {
        TestHost.get();
        GithubAppDao dao = ComponentAccessor.getOSGiComponentInstanceOfType(GithubAppDao.class);
        appSecret = dao.intentGithubAppCreation(IntegrationType.GITHUB_APP_SERVER, "http://localhost:1", "acme", "",
                "{\"refSpecHeads\":true,\"refSpecTags\":true}", "{\"global\":true}");
        // The secret is first exchanged for the registered manifest, which githubAppCreated then
        // completes with app id 77, client credentials and WEBHOOK_SECRET.
        dao.githubAppCreated(dao.githubAppManifestRegistered(appSecret), 77L, "acme", "acme-git", "http://localhost:1/apps/acme-git",
                "acme-git", "client-id", "client-secret", WEBHOOK_SECRET, "not a key");
    }

    @Test
    void installationEventsCreateAndUninstallTheIntegration() throws Exception {
        // Installation id 6, signed with SHA-256.
        send("installation", "{\"action\":\"created\",\"installation\":{\"id\":6}}", "sha256", WEBHOOK_SECRET);
        // Objects.equals copes with a null installation id and compares the stored id with 6.
        await(() -> integration() != null && Objects.equals(6, integration().getGithubAppInstallationId()));
        assertEquals(IntegrationType.GITHUB_APP_SERVER, integration().getIntegrationType());

        // Deleting the installation clears its id but keeps the integration, which integration()
        // still finds in the poll.
        send("installation", "{\"action\":\"deleted\",\"installation\":{\"id\":6}}", "sha256", WEBHOOK_SECRET);
        await(() -> integration().getGithubAppInstallationId() == null);
        assertNull(integration().getGithubAppInstallationId());
    }

    @Test
    void addedRepositoriesQueueTheReindexOfTheIntegrationOnlyWhenSigned() throws Exception {
        // Makes sure the integration exists and its own reindexes have finished, so the count
        // taken next stays stable.
        int id = installed();
        int queued = queued(id);
        String added = "{\"action\":\"added\",\"installation\":{\"id\":5},\"repositories_added\":[{\"id\":123}]}";
        // Sent with no signature header at all. Only the reply text is checked, not the status.
        TestHost.Response unsigned = TestHost.send("POST", hook(appSecret), Map.of("Content-Type", "application/json",
                "Accept", "application/json", "X-GitHub-Event", "installation_repositories"), added);
        assertTrue(unsigned.body.contains("No any signature header is found"), unsigned.body);
        // Signed with the wrong key. send still requires a 200 status, so the only effect checked
        // is that nothing gets queued.
        send("installation_repositories", added, "sha256", "wrong secret");
        // The body names repository 124, but the signature is computed over the text naming 123,
        // so it does not match.
        send("installation_repositories", added.replace("123", "124"), "sha1", WEBHOOK_SECRET, added);
        // Correctly signed, but posted to the URL of an app that is not registered.
        TestHost.send("POST", hook("unknown-app"), Map.of("Content-Type", "application/json", "X-GitHub-Event",
                "installation_repositories", "X-Hub-Signature", "sha1=" + sign("HmacSHA1", WEBHOOK_SECRET, added)), added);
        // events are handled one after another, so once this one has updated the integration, the others are done
        send("installation", "{\"action\":\"created\",\"installation\":{\"id\":9}}", "sha256", WEBHOOK_SECRET);
        await(() -> Objects.equals(9, integration().getGithubAppInstallationId()));
        // None of the four events above queued anything.
        assertEquals(queued, queued(id));
        // A correct SHA-1 signature is accepted, just as SHA-256 is.
        send("installation_repositories", added, "sha1", WEBHOOK_SECRET);
        await(() -> queued(id) > queued);
        // Exactly one new item, not one for each event sent.
        assertEquals(queued + 1, queued(id));
    }

    private static AggregatedGitManager integration() {
        // Finds the integration whose GitHub App secret equals appSecret, or null when none exists
        // yet.
        return ComponentAccessor.getOSGiComponentInstanceOfType(MultipleGitRepositoryManager.class)
                .getAggregatedGitManager(GitManager::getGithubAppSecret, Predicate.isEqual(appSecret)).findFirst().orElse(null);
    }

    /** The id of the app's integration, installed if it is not yet, once nothing of it waits in the queue. */
    private static int installed() throws Exception {
        if (integration() == null) {
            // Installation id 5 is used only when no earlier test has left an integration.
            send("installation", "{\"action\":\"created\",\"installation\":{\"id\":5}}", "sha256", WEBHOOK_SECRET);
            await(() -> integration() != null);
        }
        int id = integration().getId();
        ReindexQueueDao dao = ComponentAccessor.getOSGiComponentInstanceOfType(ReindexQueueDao.class);
        // Reads up to 100000 items from every source and waits until none of this integration's
        // items is unfinished.
        await(() -> dao.getReindexQueueItems(0, 100000, null, null, null, null, null).stream()
                .noneMatch(e -> e.getRepositoryId() == id && e.getFinished() == 0));
        return id;
    }

    private static int queued(int id) {
        // Counts webhook-sourced items of this integration that have an empty parent id; items
        // carrying a parent id are left out.
        return (int) ComponentAccessor.getOSGiComponentInstanceOfType(ReindexQueueDao.class)
                .getReindexQueueItems(0, 100000, null, ReindexSource.WEB_HOOK, null, null, null).stream()
                .filter(e -> e.getRepositoryId() == id && StringUtils.isEmpty(e.getParentId())).count();
    }

    private static void send(String event, String payload, String hash, String key) throws Exception {
        send(event, payload, hash, key, payload);
    }

    /** Posts the payload with the signature the hosting service would compute over the signed text. */
    private static void send(String event, String payload, String hash, String key, String signed) throws Exception {
        // SHA-1 goes in X-Hub-Signature and SHA-256 in X-Hub-Signature-256, each as "<hash>=<hex
        // digest>".
        String header = hash.equals("sha1") ? "X-Hub-Signature" : "X-Hub-Signature-256";
        String signature = hash + "=" + sign(hash.equals("sha1") ? "HmacSHA1" : "HmacSHA256", key, signed);
        // A 200 status is required here, so callers use this only where the receiver answers 200
        // whatever the signature.
        assertEquals(200, TestHost.send("POST", hook(appSecret), Map.of("Content-Type", "application/json",
                "X-GitHub-Event", event, header, signature), payload).status);
    }

    private static String sign(String algorithm, String key, String payload) throws Exception {
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), algorithm));
        // HMAC over the UTF-8 bytes of the text, written as lowercase hex.
        return Hex.encodeHexString(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hook(String secret) {
        return "/rest/gitplugin/webhook/1.0/github-apps/webhook/" + secret;
    }

    private static void await(Supplier<Boolean> condition) throws InterruptedException {
        // Polls at most 200 times, 100 ms apart, for about 20 seconds. It then checks once more,
        // so a condition that becomes true at the last moment still passes.
        for (int i = 0; i < 200 && !condition.get(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.get());
    }
}
