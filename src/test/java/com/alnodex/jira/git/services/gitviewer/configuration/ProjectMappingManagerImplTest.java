/*
 * Creates repositories through the repository REST resource and checks which projects see them by
 * listing repositories per project key. listedIn reads the repositories array of a project's list
 * and looks for the id; put sends an update whose JSON joins the id to the given fields.
 */
package com.alnodex.jira.git.services.gitviewer.configuration;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.jupiter.api.Test;
import standin.TestGit;
import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Which projects see a repository, as set through the REST API. */
class ProjectMappingManagerImplTest {

    private static final String REST = "/rest/gitplugin/1.0/repository";

    private static TestHost.Response put(int id, String mapping) throws Exception {
        // The id is joined by hand to the given fields, so mapping must be comma-separated JSON
        // members without braces.
        return TestHost.call("PUT", REST, "admin", "application/json", "{\"id\":" + id + "," + mapping + "}");
    }

    private static boolean listedIn(String projectKey, int id) throws Exception {
        // Walks the repositories array of the response and compares each numeric id.
        for (JsonNode repository : new ObjectMapper().readTree(TestHost.get(REST + "?projectKey=" + projectKey, "admin").body).get("repositories")) {
            if (repository.get("id").getIntValue() == id) {
                return true;
            }
        }
        return false;
    }

    @Test
    void mapsARepositoryToItsProjectsOrToAll() throws Exception {
        TestHost.Response created = TestHost.call("POST", REST, "admin", "application/json", "{\"displayName\":\"mapped\",\"origin\":\""
                + TestGit.repository() + "\",\"global\":false,\"gitViewerEnabled\":true,\"projectMappingIds\":[10000,10001]}");
        int id = new ObjectMapper().readTree(created.body).get("id").getIntValue();
        // Mapped to ids 10000 and 10001, the repository is listed under both keys; the next update
        // shows that dropping 10000 removes it from DEMO.
        assertEquals(true, listedIn("DEMO", id) && listedIn("TEST", id));

        assertEquals(200, put(id, "\"global\":false,\"projectMappingIds\":[10001]").status);
        assertEquals(false, listedIn("DEMO", id));
        assertEquals(true, listedIn("TEST", id));

        // Making it global lists it under both keys again without naming any project ids.
        assertEquals(200, put(id, "\"global\":true").status);
        assertEquals(true, listedIn("DEMO", id) && listedIn("TEST", id));
    }

    @Test
    void refusesAViewerRepositoryMappedToNoProject() throws Exception {
        TestHost.Response created = TestHost.call("POST", REST, "admin", "application/json", "{\"displayName\":\"unmapped\",\"origin\":\""
                + TestGit.repository() + "\",\"global\":true,\"gitViewerEnabled\":true}");
        int id = new ObjectMapper().readTree(created.body).get("id").getIntValue();
        // Turning global off with an empty id list while the viewer stays on is refused with 400,
        // and the error title names the repository by its display name.
        TestHost.Response refused = put(id, "\"global\":false,\"gitViewerEnabled\":true,\"projectMappingIds\":[]");
        assertEquals(400, refused.status);
        assertEquals("Repository unmapped is not mapped to any project.", new ObjectMapper().readTree(refused.body).get("title").getTextValue());
    }
}
