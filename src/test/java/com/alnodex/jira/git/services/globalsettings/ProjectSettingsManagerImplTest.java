/*
 * Checks that the global-settings endpoint stores the chosen project ids of each issue tab. An id
 * the host has no project for, such as 99, is dropped, and empty lists are accepted. Each save
 * posts as admin and then reads the settings back with a GET, so the assertions see what was
 * stored rather than the reply to the POST.
 */
package com.alnodex.jira.git.services.globalsettings;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.jupiter.api.Test;
import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The projects chosen for each issue tab, kept per project through the general settings. */
class ProjectSettingsManagerImplTest {

    private static final String REST = "/rest/gitplugin/1.0/global-settings";

    /**
     * The 200 check comes first, so a rejected save fails here and not later as a confusing
     * mismatch of lists.
     */
    private static JsonNode save(String json) throws Exception {
        assertEquals(200, TestHost.call("POST", REST, "admin", "application/json", json).status);
        return new ObjectMapper().readTree(TestHost.get(REST, "admin").body).get("settings");
    }

    @Test
    void keepsTheProjectsOfEachIssueTabAndSkipsUnknownProjects() throws Exception {
        JsonNode settings = save("{\"commitsProjectsIds\":[10000,99],\"rollupProjectsIds\":[10001]}");
        assertEquals("[10000]", settings.get("commitsProjectsIds").toString());
        assertEquals("[10001]", settings.get("rollupProjectsIds").toString());

        // Saving empty lists after the first save shows that a save replaces the earlier lists:
        // [10000] becomes [].
        settings = save("{\"commitsProjectsIds\":[],\"rollupProjectsIds\":[]}");
        assertEquals("[]", settings.get("commitsProjectsIds").toString());
        assertEquals("[]", settings.get("rollupProjectsIds").toString());
    }
}
