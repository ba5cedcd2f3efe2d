/*
 * Reads the git menu from the host's profile page over HTTP and checks it against two repositories
 * connected for the class. menu cuts the page down to the menu list and turns each link into its
 * label plus a path with the local host and port removed. repositoryItems keeps only the items for
 * this class's two repositories. browse runs a browse action for a user behind the licence check,
 * which is how a repository becomes current or recent for that user; it logs the user out again
 * even when the run fails.
 */
package com.alnodex.jira.git.services.gitviewer.menu;

import com.alnodex.jira.git.services.gitviewer.BrowserRepository;
import com.alnodex.jira.git.services.gitviewer.browse.BrowseGitAction;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.atlassian.jira.component.ComponentAccessor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.TestActions;
import standin.TestHost;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static com.alnodex.jira.git.services.gitviewer.BrowserRepository.REST;
import static com.alnodex.jira.git.services.gitviewer.BrowserRepository.runBehindLicence;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The git menu of the host's pages over HTTP: its items and their conditions, the current and recent
 * repositories of a user (recorded by the browser pages, behind the licence check) and the favourites.
 */
class RepositoryMenuTest {

    private static BrowserRepository first;
    private static BrowserRepository second;

    @BeforeAll
    static void connect() throws Exception {
        first = BrowserRepository.connect("menu-first");
        second = BrowserRepository.connect("menu-second");
    }

    @AfterAll
    static void disconnect() throws Exception {
        first.disconnect();
        second.disconnect();
    }

    /** The labels and links of the menu of a page, as "label link". */
    private static List<String> menu(String user) throws Exception {
        String page = TestHost.get("/secure/ViewProfile.jspa?name=admin", user).body;
        // Keeps only the text from the menu list's opening tag to the closing ul tag.
        page = page.substring(page.indexOf("<ul class=\"menu\">"), page.indexOf("</ul>"));
        List<String> items = new ArrayList<>();
        // Only plain anchors inside li items match; group 1 is the href and group 2 the label.
        Matcher item = Pattern.compile("<li><a href=\"([^\"]*)\">([^<]*)</a></li>").matcher(page);
        while (item.find()) {
            // Absolute links lose their scheme, host and port, so the items compare with plain
            // paths.
            items.add(item.group(2) + " " + item.group(1).replaceFirst("^http://localhost:\\d+", ""));
        }
        return items;
    }

    private static void browse(String user, BrowserRepository repo) throws Exception {
        TestActions.logIn(user);
        try {
            BrowseGitAction browse = TestActions.create(BrowseGitAction.class);
            browse.setRepoId(repo.id);
            browse.setBranchName("master");
            assertEquals("success", runBehindLicence(browse));
        } finally {
            TestActions.logIn(null);
        }
    }

    /** The items of the menu that link to the repositories of this test. */
    private static List<String> repositoryItems(String user) throws Exception {
        // Matching on the end of the item stops one id from matching another: for id 1, an item
        // ending in repoId=12 is not kept.
        return menu(user).stream().filter(i -> i.endsWith("repoId=" + first.id) || i.endsWith("repoId=" + second.id))
                .collect(Collectors.toList());
    }

    @Test
    void showsTheCurrentAndRecentRepositoriesOfTheUser() throws Exception {
        browse("alice", first);
        assertTrue(menu("alice").contains("All repositories /secure/GIJRepositoryBrowser-AllRepositories.jspa"));
        // After one browse the repository appears once, as the current one.
        assertEquals(List.of("menu-first /secure/GIJBrowseGit.jspa?repoId=" + first.id), repositoryItems("alice"));

        browse("alice", second);
        browse("alice", first);
        // The current repository, then the recent ones, the last browsed first.
        assertEquals(List.of("menu-first /secure/GIJBrowseGit.jspa?repoId=" + first.id,
                "menu-first /secure/GIJBrowseGit.jspa?repoId=" + first.id,
                "menu-second /secure/GIJBrowseGit.jspa?repoId=" + second.id), repositoryItems("alice"));
    }

    @Test
    void keepsTheFavouritesOfEachUser() throws Exception {
        String favourite = REST + "/favourites/" + second.id;
        try {
            // Marking an id with no repository as a favourite still answers 200, but it is not
            // kept, as the check after the finally block shows.
            assertEquals(200, TestHost.call("POST", favourite, "bob", "application/json", null).status);
            assertEquals(200, TestHost.call("POST", REST + "/favourites/999999", "bob", "application/json", null).status);
            // The regex allows other favourite ids before and after this one.
            assertTrue(TestHost.get(REST + "/favourites", "bob").body.matches("\\{\"success\":true,\"repositories\":\\[([0-9,]*,)?"
                    + second.id + "(,[0-9,]*)?]}"));
            // Favourites are per user: another user sees isFavourite false for the same
            // repository.
            assertEquals("{\"success\":true,\"repoId\":" + second.id + ",\"isFavourite\":false}", TestHost.get(favourite, "alice").body);
            // The favourite shows in the menu although this user never browsed a repository in
            // this class.
            assertEquals(List.of("menu-second /secure/GIJBrowseGit.jspa?repoId=" + second.id), repositoryItems("bob"));
        } finally {
            assertEquals(200, TestHost.call("DELETE", favourite, "bob", "application/json", null).status);
        }
        // With the favourite removed, no item for these repositories remains.
        assertEquals(List.of(), repositoryItems("bob"));
        assertFalse(TestHost.get(REST + "/favourites", "bob").body.contains("999999"));
    }

    @Test
    void showsOnlyTheAdministrationItemWhenTheBrowserIsOff() throws Exception {
        // A request with no user gets no menu items.
        assertEquals(List.of(), menu(null));
        GlobalSettingsManager settings = ComponentAccessor.getOSGiComponentInstanceOfType(GlobalSettingsManager.class);
        // The repository browser is turned off through the settings component and turned back on
        // in the finally block.
        settings.setEnabledRepoBrowser(false);
        try {
            // With the browser off, admin keeps only the management link and a non-admin user gets
            // nothing.
            assertEquals(List.of("Manage repositories /secure/GIJViewGitRepositories.jspa"), menu("admin"));
            assertEquals(List.of(), menu("alice"));
        } finally {
            settings.setEnabledRepoBrowser(true);
        }
    }
}
