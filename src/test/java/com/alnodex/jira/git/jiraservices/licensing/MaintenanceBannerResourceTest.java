/*
 * Checks over REST the licence banner on a host without a plug-in licence. Reading it gives status
 * 500 with the undefined-licence message, while dismissing it still answers 200 with success true.
 */
package com.alnodex.jira.git.jiraservices.licensing;

import org.junit.jupiter.api.Test;
import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The licence banner on a host without a licence for the plug-in. */
class MaintenanceBannerResourceTest {

    private static final String PATH = "/rest/gitplugin/1.0/maintenance-banner";

    @Test
    void reportsTheMissingLicenceAndTakesTheDismissal() throws Exception {
        // An admin and a plain user get the same error, so the answer does not depend on admin
        // rights.
        for (String user : new String[] {"admin", "alice"}) {
            TestHost.Response banner = TestHost.get(PATH, user);
            assertEquals(500, banner.status);
            assertTrue(banner.body.contains("\"message\":\"License for Git plugin is undefined\""), banner.body);
        }
        TestHost.Response dismissed = TestHost.call("POST", PATH + "/dismiss", "admin", null, null);
        assertEquals(200, dismissed.status);
        assertEquals("{\"success\":\"true\"}", dismissed.body);
    }
}
