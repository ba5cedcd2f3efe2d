/*
 * Checks what an issue shows while the repository list is empty. The commits tab is present and
 * the development panel is absent. The tab, rendered past its licence check through
 * IssueTabsTest.commitsTab, shows no commits, and both REST resources report none.
 */
package com.alnodex.jira.git.services.issuetabpanels;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A host with no repository connected: what the issue's views show. */
class WithoutRepositoriesTest {

    @Test
    void theIssueHasNoDevelopmentPanelAndItsTabAndTwinsHaveNoCommits() throws Exception {
        String page = TestHost.get("/browse/DEMO-1", "admin").body;
        assertTrue(page.contains("id=\"git-commits-tabpanel\""), page);
        assertFalse(page.contains("git-issue-development-panel"), page);

        String tab = IssueTabsTest.commitsTab("DEMO-1");
        // Unlike the empty state in IssueTabsTest, there is no last indexed line here.
        assertTrue(tab.contains("There are no commits yet.") && !tab.contains("Last indexed:"), tab);
        JSONObject commits = new JSONObject(TestHost.get("/rest/gitplugin/1.0/commits?issueKey=DEMO-1", "admin").body);
        assertEquals(0, commits.getJSONArray("repositories").length(), commits.toString());
        JSONObject details = new JSONObject(TestHost.get("/rest/gitplugin/1.0/issuegitdetails/issue/DEMO-1", "admin").body);
        assertEquals("0 []", details.getInt("commitCount") + " " + details.getJSONArray("repositories"));
    }
}
