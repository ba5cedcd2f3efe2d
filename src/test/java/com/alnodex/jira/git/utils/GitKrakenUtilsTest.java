package com.alnodex.jira.git.utils;

import com.alnodex.jira.git.rest.UserProfileManager;
import com.alnodex.jira.git.services.gitviewer.BrowserRepository;
import com.alnodex.jira.git.services.gitviewer.browse.BrowseGitAction;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.util.UserManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.TestActions;
import standin.TestHost;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import static com.alnodex.jira.git.services.gitviewer.BrowserRepository.REST;
import static com.alnodex.jira.git.services.gitviewer.BrowserRepository.runBehindLicence;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Links that open a repository, branch, tag or commit in the desktop git clients, and a user's choice of them. */
class GitKrakenUtilsTest {

    private static BrowserRepository repo;

    @BeforeAll
    static void connect() throws Exception {
        repo = BrowserRepository.connect("desktop-repo");
    }

    @AfterAll
    static void disconnect() throws Exception {
        repo.disconnect();
    }

    private static String commitInfo(String user) throws Exception {
        return TestHost.get(REST + "/commit-info?repoId=" + repo.id + "&revision=" + repo.commits.get("second"), user).body;
    }

    @Test
    void linksTheRepositoryBranchesAndCommitsByTheFirstCommitAndTheOrigin() throws Exception {
        String first = repo.commits.get("first");
        String url = "?url=" + URLEncoder.encode(repo.dir.getPath(), StandardCharsets.UTF_8);
        String info = commitInfo("admin");
        assertTrue(info.contains("\"gkCommitUrl\":\"gitkraken://repolink/" + first + "/commit/" + repo.commits.get("second") + url + "\""), info);
        assertTrue(info.contains("\"glCommitUrl\":\"vscode://eamodio.gitlens/link/r/" + first + "/c/" + repo.commits.get("second") + url + "\""), info);

        TestActions.logIn("admin");
        try {
            BrowseGitAction browse = TestActions.create(BrowseGitAction.class);
            browse.setRepoId(repo.id);
            browse.setBranchName("feature");
            assertEquals("success", runBehindLicence(browse));
            // The page's JSON escapes the slashes, as it is written into the page.
            String links = browse.getGitKrakenIntegrationDataJson().replace("\\u002F", "/");
            assertTrue(links.contains("\"gkRepoUrl\":\"gitkraken://repolink/" + first + url + "\""), links);
            assertTrue(links.contains("\"gkBranchUrl\":\"gitkraken://repolink/" + first + "/branch/feature" + url + "\""), links);
            assertTrue(links.contains("\"glBranchUrl\":\"vscode://eamodio.gitlens/link/r/" + first + "/b/feature" + url + "\""), links);
        } finally {
            TestActions.logIn(null);
        }
    }

    @Test
    void theUsersChoiceWinsOverTheGlobalSettingAndHidesTheLinksAndBanner() throws Exception {
        UserProfileManager profiles = ComponentAccessor.getOSGiComponentInstanceOfType(UserProfileManager.class);
        GlobalSettingsManager settings = ComponentAccessor.getOSGiComponentInstanceOfType(GlobalSettingsManager.class);
        UserManager users = ComponentAccessor.getComponent(UserManager.class);
        try {
            assertEquals(200, TestHost.call("POST", REST + "/user-profile", "bob", "application/x-www-form-urlencoded",
                    "sendCommitEmails=true&issueTabRepoCommitsLimit=10&userEnableGitKrakenApp=false&userEnableGitLensApp=true").status);
            String info = commitInfo("bob");
            assertTrue(info.contains("\"gkEnabled\":false") && !info.contains("gitkraken://") && info.contains("vscode://"), info);
            assertEquals("{\"success\":true,\"isShowGKBanner\":false,\"isShowGLBanner\":true}",
                    TestHost.get(REST + "/user-frontend-settings/gk-integration-settings", "bob").body);

            // Without a choice of the user's own, the global setting decides.
            settings.setEnabledGitLensApp(false);
            assertFalse(commitInfo("alice").contains("vscode://"));
            assertTrue(commitInfo("bob").contains("vscode://"));
        } finally {
            settings.setEnabledGitLensApp(true);
            profiles.setEnabledGitKrakenApp(users.getUserByName("bob"), -1);
            profiles.setEnabledGitLensApp(users.getUserByName("bob"), -1);
        }
    }
}
