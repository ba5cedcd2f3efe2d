/*
 * Tests the user-profile and user-front-end-settings REST endpoints through TestHost, checking
 * both the JSON answers and the rendered profile page. Each test changes bob's stored settings and
 * puts them back in a finally block, so bob is left with emails on, a limit of 10 and both banners
 * shown. saveProfile builds the form body for the successful, rejected and unauthenticated saves
 * alike.
 */
package com.alnodex.jira.git.rest;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import org.junit.jupiter.api.Test;
import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A user's own git preferences over HTTP: profile and front-end settings. */
class UserProfileResourceTest {

    private static final String REST = "/rest/gitplugin/1.0";
    private static final String FORM = "application/x-www-form-urlencoded";

    /**
     * Posts the four profile fields as a URL-encoded form under the given user name; a null user
     * is expected to get 401. Values are joined without encoding, so they must be plain tokens
     * such as "true" or a number.
     */
    private static TestHost.Response saveProfile(String user, String mails, int limit, String gitKraken, String gitLens) throws Exception {
        return TestHost.call("POST", REST + "/user-profile", user, FORM, "sendCommitEmails=" + mails + "&issueTabRepoCommitsLimit=" + limit
                + "&userEnableGitKrakenApp=" + gitKraken + "&userEnableGitLensApp=" + gitLens);
    }

    @Test
    void savesTheProfileShownOnTheProfilePage() throws Exception {
        TestHost.get();
        ApplicationUser bob = ComponentAccessor.getComponent(UserManager.class).getUserByName("bob");
        // Fetched before the try so the finally block can reset bob's two app flags directly
        // through the manager.
        UserProfileManager profiles = ComponentAccessor.getOSGiComponentInstanceOfType(UserProfileManager.class);
        try {
            // The answer maps gitKraken "false" to userEnableGitKrakenApp 0 and gitLens "true" to
            // 1, while the admin and global flags stay true whatever bob sends.
            TestHost.Response saved = saveProfile("bob", "false", 7, "false", "true");
            assertEquals(200, saved.status, saved.body);
            assertEquals("{\"profile\":{\"sendCommitEmails\":false,\"issueTabRepoCommitsLimit\":7,\"globalSendCommitEmails\":true,"
                    + "\"adminEnableGitKrakenApp\":true,\"userEnableGitKrakenApp\":0,\"adminEnableGitLensApp\":true,\"userEnableGitLensApp\":1}}",
                    saved.body);
            String page = TestHost.get("/secure/ViewProfile.jspa?name=bob", "bob").body;
            assertTrue(page.contains("<td>false</td>") && page.contains("<td>7</td>"), page);
            // alice never saved anything here, so her page still showing 10 proves the save
            // changed only bob's values.
            assertTrue(TestHost.get("/secure/ViewProfile.jspa?name=alice", "alice").body.contains("<td>10</td>"));
            // alice sees bob's name on his profile but not the git panel, so the panel appears
            // only on the viewer's own profile.
            String othersProfile = TestHost.get("/secure/ViewProfile.jspa?name=bob", "alice").body;
            assertTrue(othersProfile.contains("Bob Brown") && !othersProfile.contains("git-user-profile-panel"), othersProfile);

            // 21 is one above the bound of 20 in the error message; the next page load checks that
            // the rejected save left the stored 7 in place.
            TestHost.Response tooMany = saveProfile("bob", "true", 21, "true", "true");
            assertEquals(400, tooMany.status);
            assertTrue(tooMany.body.contains("limit must be between 1 and 20"), tooMany.body);
            assertTrue(TestHost.get("/secure/ViewProfile.jspa?name=bob", "bob").body.contains("<td>7</td>"));
            assertEquals(401, saveProfile(null, "true", 5, "true", "true").status);
        } finally {
            // The form save first writes both app flags as enabled, then the manager calls
            // overwrite them with -1.
            saveProfile("bob", "true", 10, "true", "true");
            profiles.setEnabledGitKrakenApp(bob, -1);
            profiles.setEnabledGitLensApp(bob, -1);
        }
    }

    @Test
    void keepsFrontEndSettingsPerUser() throws Exception {
        String banners = REST + "/user-frontend-settings/gk-integration-settings";
        String limit = REST + "/user-frontend-settings/gitviewer-page-all-repos__all-repos-list-limit";
        try {
            // The body names only isShowGKBanner, yet bob's read-back below has isShowGLBanner
            // false as well, while alice's answer keeps both true.
            assertEquals(200, TestHost.call("PUT", banners, "bob", "application/json", "{\"isShowGKBanner\":false}").status);
            assertEquals(200, TestHost.call("POST", limit, "bob", "application/json", "25").status);

            assertEquals("{\"success\":true,\"isShowGKBanner\":false,\"isShowGLBanner\":false}", TestHost.get(banners, "bob").body);
            assertEquals("{\"success\":true,\"isShowGKBanner\":true,\"isShowGLBanner\":true}", TestHost.get(banners, "alice").body);
            // The per-user list limit saved above is echoed in the repository listing as
            // userSettings.
            assertTrue(TestHost.get(REST + "/repository/all", "bob").body.contains("\"userSettings\":{\"limit\":25}"));

            // An unknown key fails with 500 rather than a client error, and the body carries the
            // message checked below.
            TestHost.Response unknown = TestHost.call("POST", REST + "/user-frontend-settings/no-such-key", "bob", "application/json", "1");
            assertEquals(500, unknown.status);
            assertTrue(unknown.body.contains("frontendKey doesn't exist"), unknown.body);
        } finally {
            TestHost.call("PUT", banners, "bob", "application/json", "{\"isShowGKBanner\":true,\"isShowGLBanner\":true}");
            TestHost.call("POST", limit, "bob", "application/json", "10");
        }
    }
}
