/*
 * Checks over HTTP that the loaded plug-in serves its global settings REST resource to admin. Its
 * repositories page must answer with the no-licence message, and the user nobody must get 401.
 */
package standin;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The plug-in, loaded by the stand-in host, answers over HTTP. */
class HostTest {

    @Test
    void servesRestResourcesAndActionsBehindTheLicence() throws Exception {
        TestHost.Response settings = TestHost.get("/rest/gitplugin/1.0/global-settings", "admin");
        assertEquals(200, settings.status);
        assertTrue(settings.body.contains("\"reindexJobRunIntervalInMins\""), settings.body);

        TestHost.Response page = TestHost.get("/secure/GIJViewGitRepositories.jspa", "admin");
        assertEquals(200, page.status);
        assertTrue(page.body.contains("no licence"), page.body);

        // The same resource as above, asked for as nobody with no body, must be refused.
        assertEquals(401, TestHost.call("GET", "/rest/gitplugin/1.0/global-settings", "nobody", null, null).status);
    }
}
