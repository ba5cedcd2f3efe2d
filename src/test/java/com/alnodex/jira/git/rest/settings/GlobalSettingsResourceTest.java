/*
 * Tests the global settings endpoint over HTTP as admin: it saves values, reads them back, and
 * checks the audit records the test host collects and the next indexing time of the JobScheduler.
 * call() requires a 200 status, so a refused value shows up as success false in the JSON. Only the
 * 403 checks go to TestHost directly. Settings are shared by all tests, so each test puts back
 * what it changed in a finally block.
 */
package com.alnodex.jira.git.rest.settings;

import com.alnodex.jira.git.jiraservices.jobs.JobScheduler;
import com.atlassian.audit.entity.AuditEvent;
import com.atlassian.jira.component.ComponentAccessor;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;
import standin.TestHost;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Global settings over HTTP: saved, audited as the switches say, jobs rescheduled, refusals. */
class GlobalSettingsResourceTest {

    private static final String PATH = "/rest/gitplugin/1.0/global-settings";

    /**
     * Fails the test on any status other than 200, putting the body in the failure message, and
     * parses the body into a JsonNode. GET requests pass null as the JSON.
     */
    private static JsonNode call(String method, String user, String json) throws Exception {
        TestHost.Response response = TestHost.call(method, PATH, user, "application/json", json);
        assertEquals(200, response.status, response.body);
        return new ObjectMapper().readTree(response.body);
    }

    /** "field: from -> to" of each settings record written to the audit log since the given count. */
    private static List<String> auditedSince(int count) throws Exception {
        // subList(count, size) keeps only records appended after count was taken, which assumes
        // the list only grows. Each line uses the first extra attribute as the field name and the
        // first changed value. For example, an interval raised from 30 to 32 gives
        // "ReindexJobRunInterval: 30 -> 32".
        List<AuditEvent> records = TestHost.services().auditRecords();
        return records.subList(count, records.size()).stream()
                .filter(e -> e.getType().getAction().equals("General settings field updated"))
                .map(e -> e.getExtraAttributes().iterator().next().getValue() + ": "
                        + e.getChangedValues().get(0).getFrom() + " -> " + e.getChangedValues().get(0).getTo())
                .collect(Collectors.toList());
    }

    @Test
    void savesSettingsAuditsThemAndReschedulesTheIndexJob() throws Exception {
        // The current interval is read first, so the test works whatever value is stored and can
        // put it back.
        long interval = call("GET", "admin", null).path("settings").path("reindexJobRunIntervalInMins").asLong();
        int audited = TestHost.services().auditRecords().size();
        try {
            // now is taken before the save, so a run rescheduled at save time lies at least
            // interval + 2 minutes after it.
            long now = System.currentTimeMillis();
            assertTrue(call("POST", "admin", "{\"reindexJobRunIntervalInMins\":" + (interval + 2)
                    + ",\"commitsProjectsIds\":[10000]}").path("success").asBoolean());

            JsonNode settings = call("GET", "admin", null).path("settings");
            assertEquals(interval + 2, settings.path("reindexJobRunIntervalInMins").asLong());
            assertEquals("[10000]", settings.path("commitsProjectsIds").toString());
            long next = ComponentAccessor.getOSGiComponentInstanceOfType(JobScheduler.class).getNextIndexingTime().getTime();
            assertTrue(next - now >= TimeUnit.MINUTES.toMillis(interval + 2), "next run " + (next - now) + " ms away");
            // The two spaces after "ids:" come from an empty "from" value: the project list was
            // empty before this save.
            assertEquals(List.of("ReindexJobRunInterval: " + interval + " -> " + (interval + 2),
                    "ShowCommitsIssueTab: added Jira project ids:  -> 10000"), auditedSince(audited));
        } finally {
            // Puts back the interval and an empty project list even when an assertion failed. This
            // save is also audited, but auditedSince has already been read by then.
            call("POST", "admin", "{\"reindexJobRunIntervalInMins\":" + interval + ",\"commitsProjectsIds\":[]}");
        }
    }

    @Test
    void auditSwitchesDecideWhatIsRecorded() throws Exception {
        int audited = TestHost.services().auditRecords().size();
        try {
            // In order: the field switch is turned off, then showTags changes, then the main audit
            // log is turned off while the field switch goes back on, then showTags changes again.
            // Neither showTags change appears in the expected list.
            call("POST", "admin", "{\"auditLogSettings\":{\"enabledGeneralSettingsFieldUpdated\":false}}");
            call("POST", "admin", "{\"showTags\":false}");
            call("POST", "admin", "{\"enabledAuditLog\":false,\"auditLogSettings\":{\"enabledGeneralSettingsFieldUpdated\":true}}");
            call("POST", "admin", "{\"showTags\":true}");
        } finally {
            // This restore runs before auditedSince, so turning the main log back on is the fourth
            // expected record. showTags is already true, so it adds no record.
            call("POST", "admin", "{\"enabledAuditLog\":true,\"showTags\":true,\"auditLogSettings\":{\"enabledGeneralSettingsFieldUpdated\":true}}");
        }
        // Changing the switches themselves is always recorded; the other changes only while both are on.
        assertEquals(List.of("AuditLog.EnabledGeneralSettingsFieldUpdated: true -> false",
                "EnabledAuditLog: true -> false",
                "AuditLog.EnabledGeneralSettingsFieldUpdated: false -> true",
                "EnabledAuditLog: false -> true"), auditedSince(audited));
    }

    @Test
    void refusesNonAdministratorsAndValuesOutOfRange() throws Exception {
        // TestHost.get sends a GET, and a user other than admin is refused before any value is
        // read.
        assertEquals(403, TestHost.get(PATH, "alice").status);
        assertEquals(403, TestHost.call("POST", PATH, "alice", "application/json", "{\"secureMode\":true}").status);

        // One request holds two values out of range (interval 0 and 101 commits per page) and
        // secureMode. The final check shows secureMode was not stored, so the whole request was
        // rejected.
        JsonNode refused = call("POST", "admin", "{\"reindexJobRunIntervalInMins\":0,\"maxShowedGitCommitsPerPage\":101,\"secureMode\":true}");
        assertFalse(refused.path("success").asBoolean());
        assertTrue(refused.path("errors").toString().contains("Reindex interval must be between 1 and"), refused.toString());
        assertTrue(refused.path("errors").toString().contains("maxShowedGitCommitsPerPage must be between 20 and 100"), refused.toString());
        assertFalse(call("GET", "admin", null).path("settings").path("secureMode").asBoolean());
    }
}
