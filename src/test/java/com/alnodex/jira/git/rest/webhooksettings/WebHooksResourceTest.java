/*
 * Drives the reindex webhook settings through TestHost as the users admin and bob, and reads the
 * stored settings back as JSON to check them. Every save goes through the save helper, which posts
 * JSON as admin. The first test depends on its own order: the receiving URL built while the hook
 * is on is probed again after the hook is turned off.
 */
package com.alnodex.jira.git.rest.webhooksettings;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.jupiter.api.Test;
import standin.TestHost;

import java.net.URL;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The reindex webhook settings over HTTP: the REST resource and the admin page. */
class WebHooksResourceTest {

    /**
     * GET and POST share this path: GET wraps the settings under a webhook key, while POST answers
     * with success and a list of errors.
     */
    private static final String SETTINGS = "/rest/gitplugin/1.0/webhook";

    @Test
    void savedSettingsShowTheUrlThatReceivesTheWebhook() throws Exception {
        assertEquals("{\"success\":true,\"errors\":[]}", save("{\"reindexWebHookEnabled\":true,\"reindexWebHookSecret\":\"abc123\","
                + "\"ignoreUnmatchingWebhooks\":true,\"sleepingTime\":7}").body);
        JsonNode hook = new ObjectMapper().readTree(TestHost.get(SETTINGS, "admin").body).get("webhook");
        assertTrue(hook.get("reindexWebHookEnabled").asBoolean());
        assertTrue(hook.get("ignoreUnmatchingWebhooks").asBoolean());
        assertEquals(7, hook.get("sleepingTime").asInt());
        // The receiving URL is the base URL followed directly by the secret, here abc123. Only its
        // path is sent on to TestHost.
        String url = hook.get("reindexWebHookBaseUrl").asText() + hook.get("reindexWebHookSecret").asText();
        // HEAD on that path answers 200 while the hook is enabled. The same path gives 404 once
        // the hook is switched off below.
        assertEquals(200, TestHost.send("HEAD", new URL(url).getPath(), Map.of(), null).status);

        // A save that names only the enabled flag turns the hook off but keeps the stored secret,
        // as the next two assertions show.
        save("{\"reindexWebHookEnabled\":false}");
        hook = new ObjectMapper().readTree(TestHost.get(SETTINGS, "admin").body).get("webhook");
        assertFalse(hook.get("reindexWebHookEnabled").asBoolean());
        assertEquals("abc123", hook.get("reindexWebHookSecret").asText());
        assertEquals(404, TestHost.send("HEAD", new URL(url).getPath(), Map.of(), null).status);
    }

    @Test
    void refusesNonAdminsAndReportsEveryInvalidValue() throws Exception {
        assertEquals(403, TestHost.get(SETTINGS, "bob").status);
        assertEquals(403, TestHost.call("POST", SETTINGS, "bob", "application/json", "{\"reindexWebHookEnabled\":false}").status);

        // A request with several faults still gets status 200, with success false and one message
        // for each fault rather than only the first.
        TestHost.Response missing = save("{\"reindexWebHookEnabled\":true,\"sleepingTime\":-1}");
        assertEquals(200, missing.status);
        assertTrue(missing.body.contains("\"success\":false"), missing.body);
        assertTrue(missing.body.contains("The secret key is required."), missing.body);
        assertTrue(missing.body.contains("Say whether unmatched webhooks are ignored."), missing.body);
        assertTrue(missing.body.contains("Reindex interval must be between 0 and 35,791,394."), missing.body);
        assertTrue(save("{}").body.contains("Say whether the webhook is enabled."));
        // 256 characters is one more than the limit the message names.
        TestHost.Response tooLong = save("{\"reindexWebHookEnabled\":false,\"reindexWebHookSecret\":\"" + "x".repeat(256) + "\"}");
        assertTrue(tooLong.body.contains("Secret key must not be longer than 255 characters."), tooLong.body);
    }

    @Test
    void adminPageSitsBehindTheLicenceAndLinksTheSettings() throws Exception {
        // The plain action shows the no-licence text, while the !default command below still
        // renders a page that links the settings path.
        assertTrue(TestHost.get("/secure/GIJWebHooks.jspa", "admin").body.contains("There is no licence"));
        String page = TestHost.get("/secure/GIJWebHooks!default.jspa", "admin").body;
        assertTrue(page.contains("/rest/gitplugin/1.0/webhook\""), page);
        // bob reaches the same command, but the page body asks for administrator rights instead of
        // showing the settings.
        assertTrue(TestHost.get("/secure/GIJWebHooks!default.jspa", "bob").body.contains("administrator rights"));
    }

    private static TestHost.Response save(String json) throws Exception {
        return TestHost.call("POST", SETTINGS, "admin", "application/json", json);
    }
}
