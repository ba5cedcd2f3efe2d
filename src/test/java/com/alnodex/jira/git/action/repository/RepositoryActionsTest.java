/*
 * Tests the legacy add, list and delete pages for Git repositories. Over HTTP the view and add
 * pages show the licence message, and a posted repository is not created. The actions themselves
 * are made with TestHost.create and run directly for a logged-in admin. The tests cover origin
 * detection, adding, form validation, and deletion of a repository cloned into the home folder.
 * Before each test the host's authentication context is used as HostUsers to log admin in; after
 * each test the current user is cleared.
 */
package com.alnodex.jira.git.action.repository;

import com.atlassian.jira.component.ComponentAccessor;
import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;

import java.io.File;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.HostUsers;
import standin.TestGit;
import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The legacy add, list and delete pages. Over HTTP they show the licence message; behind the licence
 * check the actions are created as the host creates them and run for a logged-in administrator.
 */
class RepositoryActionsTest {

    private HostUsers users;

    @BeforeEach
    void logIn() throws Exception {
        TestHost.get();
        // The host's authentication context is a HostUsers, so the test can log users in and out
        // itself.
        users = (HostUsers) ComponentAccessor.getJiraAuthenticationContext();
        users.setCurrentUser(users.logIn("admin", "admin"));
    }

    @AfterEach
    void logOut() {
        users.setCurrentUser(null);
    }

    /**
     * The host's create returns an untyped object, so the cast to the requested action class is
     * unchecked.
     */
    @SuppressWarnings("unchecked")
    private static <T> T create(Class<T> type) throws Exception {
        return (T) TestHost.get().create(type);
    }

    private static MultipleGitRepositoryManager repositories() {
        return ComponentAccessor.getOSGiComponentInstanceOfType(MultipleGitRepositoryManager.class);
    }

    private static GitManager byName(String name) {
        // Finds a repository by display name: the first match, or null when none has that name.
        return repositories().getGitManagerList().stream().filter(r -> name.equals(r.getDisplayName())).findFirst().orElse(null);
    }

    @Test
    void pagesShowTheLicenceMessageAndChangeNothing() throws Exception {
        String licence = "There is no licence for the Git plug-in.";
        assertTrue(TestHost.get("/secure/GIJViewGitRepositories.jspa", "admin").body.contains(licence));
        // The posted form names a real repository, so only the licence refusal explains why byName
        // finds nothing afterwards.
        TestHost.Response add = TestHost.call("POST", "/secure/GIJAddGitRepository.jspa", "admin",
                "application/x-www-form-urlencoded", "displayName=unlicensed&realRoot=" + TestGit.repository() + "&absoluteRoot=true&enableFetches=false");
        assertTrue(add.body.contains(licence), add.body);
        assertNull(byName("unlicensed"));
    }

    @Test
    void detectsTheOriginThenAddsARepositoryFromTheForm() throws Exception {
        File source = TestGit.repository();
        // Cloned next to the source, so the clone's origin remote is the source folder's path.
        File clone = new File(source.getParentFile(), source.getName() + "-clone");
        Git.cloneRepository().setURI(source.getPath()).setDirectory(clone).call().close();

        AddGitRepositoryAction detect = create(AddGitRepositoryAction.class);
        detect.setRealRoot(clone.getPath());
        detect.setAbsoluteRoot(true);
        detect.setEnableFetches(false);
        // With detectorigin set, doExecute returns "input" after filling in the origin from the
        // clone, instead of adding the repository.
        detect.setDetectorigin("detect");
        assertEquals("input", detect.doExecute());
        assertEquals(source.getPath(), detect.getOrigin());

        AddGitRepositoryAction add = create(AddGitRepositoryAction.class);
        add.setDisplayName("legacy-form");
        add.setRealRoot(clone.getPath());
        add.setAbsoluteRoot(true);
        add.setEnableFetches(false);
        add.validateRepositoryParameters();
        // An empty error map prints as "{}", meaning validation passed.
        assertEquals("{}", add.getErrors().toString());
        add.doExecute();
        assertEquals("GIJViewGitRepositories.jspa", add.getRedirectUrl());
        // With absoluteRoot true, the given folder is used as the repository root as it stands.
        assertEquals(clone.getPath(), byName("legacy-form").getAbsoluteRoot());

        ViewGitRepositoriesAction view = create(ViewGitRepositoriesAction.class);
        assertTrue(view.getRepositoriesDataJson().contains("\"legacy-form\""));
    }

    @Test
    void refusesAFormWithMistakes() throws Exception {
        AddGitRepositoryAction add = create(AddGitRepositoryAction.class);
        // A one-space name counts as missing, a folder that does not exist is named in its error,
        // and a slash is refused in the key.
        add.setDisplayName(" ");
        add.setRealRoot("/no/such/folder");
        add.setAbsoluteRoot(true);
        add.setEnableFetches(false);
        add.setRepositoryKey("Bad/Key");
        add.validateRepositoryParameters();
        assertEquals("Give a name for the repository.", add.getErrors().get("displayName"));
        assertTrue(add.getErrors().get("realRoot").contains("/no/such/folder"), add.getErrors().toString());
        assertEquals("The repository key may only hold letters, digits, dots, hyphens and underscores.", add.getErrors().get("repositoryKey"));
    }

    @Test
    void deletesARepositoryAndItsFilesFromTheConfirmationPage() throws Exception {
        File bare = TestGit.bareRepository();
        AddGitRepositoryAction add = create(AddGitRepositoryAction.class);
        add.setDisplayName("legacy-delete");
        // The root is relative with absoluteRoot false, and fetches are on. The origin is cloned
        // into a folder under the home, so a delete can also remove the files.
        add.setOrigin(bare.getPath());
        add.setRealRoot("legacy-" + bare.getName());
        add.setAbsoluteRoot(false);
        add.setEnableFetches(true);
        add.doExecute();
        GitManager repository = byName("legacy-delete");
        File root = new File(repository.getAbsoluteRoot());
        // The clone finishes after doExecute returns, so the test polls up to 100 times 100 ms (10
        // seconds) for a HEAD file in the root.
        for (int wait = 0; wait < 100 && !new File(root, "HEAD").isFile(); wait++) {
            Thread.sleep(100);
        }
        assertTrue(new File(root, "HEAD").isFile(), "cloned into the home");

        DeleteGitRepositoryAction delete = create(DeleteGitRepositoryAction.class);
        delete.setEntryId(String.valueOf(repository.getId()));
        // The confirmation step returns "input" with the name filled in, and reports that the root
        // lies inside the home.
        assertEquals("input", delete.doDefault());
        assertEquals("legacy-delete", delete.getDisplayName());
        assertTrue(delete.isRepoInsideJiraHome());
        delete.setDeleteFiles(true);
        delete.doExecute();
        assertEquals("GIJViewGitRepositories.jspa", delete.getRedirectUrl());
        // The files are removed after doExecute returns as well, so the test again waits up to 10
        // seconds for the folder to go.
        for (int wait = 0; wait < 100 && root.exists(); wait++) {
            Thread.sleep(100);
        }
        assertFalse(root.exists());
        assertNull(byName("legacy-delete"));
    }
}
