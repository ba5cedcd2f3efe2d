/*
 * Renders the global settings page through the test host as an administrator and as a plain user,
 * checking the licence text and that the REST form appears only for the administrator.
 */
package com.alnodex.jira.git.action;

import org.junit.jupiter.api.Test;
import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The settings page: its licence message, its form for administrators only. */
class GlobalSettingsActionTest {

    @Test
    void showsTheLicenceMessageAndTheFormToAdministratorsOnly() throws Exception {
        assertTrue(TestHost.get("/secure/GIJGlobalSettings.jspa", "admin").body.contains("There is no licence"));

        String form = TestHost.get("/secure/GIJGlobalSettings!default.jspa", "admin").body;
        assertTrue(form.contains("/rest/gitplugin/1.0/global-settings"), form);
        // A non-administrator gets the refusal text and no form pointing at the settings endpoint.
        String refused = TestHost.get("/secure/GIJGlobalSettings!default.jspa", "alice").body;
        assertTrue(refused.contains("You need administrator rights"), refused);
        assertFalse(refused.contains("/rest/gitplugin/1.0/global-settings"), refused);
    }
}
