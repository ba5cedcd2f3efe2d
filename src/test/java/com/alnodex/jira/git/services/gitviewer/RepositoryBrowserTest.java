/*
 * Drives the repository browser end to end against one repository that is connected once for the
 * class and disconnected after all its tests. Each test is logged in as admin before it runs and
 * logged out after it, so the actions created through TestActions run for a logged-in user. Pages
 * are run through runBehindLicence and then rendered from their Velocity templates. REST resources
 * are fetched over HTTP with get, which fails on any status but 200. Commit hashes are looked up
 * by name in repo.commits, and revisions maps returned hashes back to those names.
 */
package com.alnodex.jira.git.services.gitviewer;

import com.alnodex.common.git.diff.bean.CodeDiff;
import com.alnodex.common.git.diff.bean.CodeLine;
import com.alnodex.common.git.diff.bean.SourceFile;
import com.alnodex.jira.git.services.gitviewer.browse.BrowseGitAction;
import com.alnodex.jira.git.services.gitviewer.browse.GitViewerFileInfo;
import com.alnodex.jira.git.services.gitviewer.browse.ViewGitFileContentAction;
import com.alnodex.jira.git.services.gitviewer.commits.CommitAction;
import com.alnodex.jira.git.services.gitviewer.commits.CommitsAction;
import com.alnodex.jira.git.services.gitviewer.management.AllRepositoriesAction;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.TestActions;
import standin.TestHost;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import static com.alnodex.jira.git.services.gitviewer.BrowserRepository.LICENCE;
import static com.alnodex.jira.git.services.gitviewer.BrowserRepository.REST;
import static com.alnodex.jira.git.services.gitviewer.BrowserRepository.runBehindLicence;
import static com.alnodex.jira.git.services.gitviewer.BrowserRepository.validationErrors;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The repository browser: its pages show the licence message over HTTP; behind the licence check the actions
 * are made as the host makes them and run for a logged-in user, and the REST resources they read answer over HTTP.
 */
class RepositoryBrowserTest {

    /**
     * Shared by every test and by the static helpers such as revisions, so it must be connected
     * before any test or helper reads it.
     */
    private static BrowserRepository repo;

    @BeforeAll
    static void connect() throws Exception {
        // The name given here is the display name that the all-repositories filter matches later
        // in this class.
        repo = BrowserRepository.connect("browser-repo");
    }

    @AfterAll
    static void disconnect() throws Exception {
        repo.disconnect();
    }

    @BeforeEach
    void logIn() throws Exception {
        // Every test starts with admin logged in, so actions created inside it run for that user.
        TestActions.logIn("admin");
    }

    @AfterEach
    void logOut() throws Exception {
        // Logging in null ends the session, so no user is left behind for whatever runs next.
        TestActions.logIn(null);
    }

    /**
     * Prepends the REST base path and asserts a 200 status, passing the body as the failure
     * message so an error response shows its text. Tests that expect an error status call TestHost
     * directly instead.
     */
    private static String get(String path) throws Exception {
        TestHost.Response response = TestHost.get(REST + path, "admin");
        assertEquals(200, response.status, response.body);
        return response.body;
    }

    @Test
    void pagesShowTheLicenceMessage() throws Exception {
        // Each page gets the same repository and branch query over HTTP and must contain the
        // licence message; the page name heads the failure message, so a failure shows which page
        // broke.
        for (String page : List.of("GIJRepositoryBrowser-AllRepositories", "GIJBrowseGit", "GIJViewGitFileContent", "GIJCommits",
                "GIJCommit", "GIJDiff", "GIJDiffExpander", "GIJCompareDiffGit", "GIJCompareCommitsGit", "GIJCompareSummaryGit",
                "GIJCompareIssuesGit")) {
            TestHost.Response response = TestHost.get("/secure/" + page + ".jspa?repoId=" + repo.id + "&branchName=master", "admin");
            assertTrue(response.body.contains(LICENCE), page + ": " + response.body);
        }
    }

    @Test
    void listsAllRepositories() throws Exception {
        AllRepositoriesAction action = TestActions.create(AllRepositoriesAction.class);
        // Over HTTP the page shows only the licence message, so the action is run through
        // runBehindLicence and its template is rendered directly.
        assertEquals("success", runBehindLicence(action));
        assertTrue(TestActions.render("templates/plugins/git/views/GIJRepositoryBrowser-AllRepositories.vm", action)
                .contains("/rest/gitplugin/1.0/repository/all"));
        // The filter matches the display name, which is the name the repository was connected
        // with.
        assertTrue(get("/repository/all?filter=browser-repo").contains("\"displayName\":\"browser-repo\""));
    }

    @Test
    void browsesADirectoryAtATagWithTheLastChangeOfEachEntry() throws Exception {
        // The repository is indexed before anything in this test reads from it.
        repo.index();
        BrowseGitAction browse = TestActions.create(BrowseGitAction.class);
        browse.setRepoId(repo.id);
        // At tag v1 the file links below point to the hash of the commit named second, so the tag
        // is resolved to that commit.
        browse.setTagName("v1");
        browse.setPath("src/dir");
        assertEquals("success", runBehindLicence(browse));
        assertEquals(List.of("src/dir/a.txt"), browse.getFiles().stream().map(GitViewerFileInfo::getPath).collect(Collectors.toList()));
        // The JSON splits src/dir into the parent path src and the folder name dir.
        assertTrue(browse.getDataJson().contains("\"upperDirectory\":{\"path\":\"src\",\"name\":\"dir\""), browse.getDataJson());
        String page = TestActions.render("templates/plugins/git/views/GIJBrowseGit.vm", browse);
        // In the rendered HTML the query separators are escaped as &amp; and the path is
        // URL-encoded, so src/dir/a.txt appears as src%2Fdir%2Fa.txt.
        assertTrue(page.contains("GIJViewGitFileContent.jspa?repoId=" + repo.id + "&amp;revision=" + repo.commits.get("second")
                + "&amp;path=src%2Fdir%2Fa.txt"), page);
        assertTrue(page.contains("branchName=feature\">feature</a>") && page.contains("branchName=master\">master</a>"), page);

        // The empty path asks for the top level of the feature branch.
        String lastChanges = get("/lastChangesCommits/" + repo.id + "/branch?branch=feature&path=");
        // Each entry pairs a top-level name with the key in repo.commits of the commit expected to
        // have changed it last; for the folder src, that is the commit named second.
        for (String entry : List.of("README2.md:second", "feat.txt:more", "new.txt:second", "pic.bin:feature", "src:second")) {
            String[] nameAndCommit = entry.split(":");
            assertTrue(lastChanges.contains("{\"path\":\"" + nameAndCommit[0] + "\",\"name\":\"" + nameAndCommit[0] + "\""), lastChanges);
            // Dots in the name are escaped, and only characters other than a closing brace may
            // stand between path and commitName, so the commit must be in the same JSON object as
            // the path. For example, README2.md becomes README2\.md.
            assertTrue(lastChanges.matches(".*\"path\":\"" + nameAndCommit[0].replace(".", "\\.") + "\",[^}]*\"commitName\":\""
                    + repo.commits.get(nameAndCommit[1]) + "\".*"), entry + " " + lastChanges);
        }
    }

    @Test
    void showsAFileAndItsRawBytes() throws Exception {
        ViewGitFileContentAction view = TestActions.create(ViewGitFileContentAction.class);
        // This action takes the repository id as a string, unlike the browse action.
        view.setRepoId(Integer.toString(repo.id));
        view.setRevision("v1");
        view.setPath("src/dir/a.txt");
        assertEquals("success", runBehindLicence(view));
        // The file's lines are read from the first diff of the first file, cast to CodeDiff.
        CodeDiff hunk = (CodeDiff) view.getFiles().get(0).getDiffs().get(0);
        assertEquals(21, hunk.getLines().size());
        CodeLine fourth = hunk.getLines().get(3).get();
        assertEquals("4 line3 added CONTEXT", fourth.getLineNo() + " " + fourth.getCode() + " " + fourth.getType());
        assertTrue(TestActions.render("templates/plugins/git/views/diff.vm", view).contains("<pre>line3 changed</pre>"));

        // Without the header the raw file is served as application/octet-stream. With
        // X-BBB-file-content set to true, the text file comes back as text/plain.
        assertEquals("application/octet-stream", contentType("/files/" + repo.id + "/master/README2.md", null));
        assertEquals("text/plain", contentType("/files/" + repo.id + "/master/new.txt", "true"));
        // get reads the body as a string, so the content is compared with its newlines included.
        assertEquals("new\nchanged on master\n", get("/files/" + repo.id + "/master/new.txt"));
        // bin.dat is deleted by the commit named second, so it is read at the hash of first; the
        // bytes, including the zero byte, must come back unchanged.
        assertArrayEquals(new byte[]{0, 1, 2, 'P', 'N', 'G'}, bytes("/files/" + repo.id + "/" + repo.commits.get("first") + "/bin.dat"));
    }

    @Test
    void listsTheCommitsOfARefAndPath() throws Exception {
        CommitsAction commits = TestActions.create(CommitsAction.class);
        commits.setRepoId(repo.id);
        commits.setBranchName("feature");
        commits.setPath("feat.txt");
        // This limit is the one that the rendered page passes on in its REST query.
        commits.setLimit(10);
        assertEquals("success", runBehindLicence(commits));
        // The newest commit on feature that touches feat.txt is the one named more.
        assertEquals(repo.commits.get("more"), commits.getRepoInfo().getLastCommit().name());
        assertTrue(TestActions.render("templates/plugins/git/views/GIJCommits.vm", commits)
                .contains("/commit-info/commits?repoId=" + repo.id + "&branchName=feature&tagName=&commitId=&path=feat.txt&limit=10"));

        // The commits come back newest first: more, then feature.
        assertEquals(List.of("more", "feature"), revisions(get("/commit-info/commits?repoId=" + repo.id + "&branchName=feature&path=feat.txt")));
        // From the tip of feature, skipping one commit and showing two yields the commits named
        // feature and second.
        assertEquals(List.of("feature", "second"), revisions(get("/commit-info/from?repoId=" + repo.id + "&revision=feature&skipCount=1&showCount=2")));
        // The commits named more, feature, second and first, all seen in these queries, make the
        // four counted here.
        assertTrue(get("/commit-info/commits-count?repoId=" + repo.id + "&revision=feature").contains("\"commitsCount\":4"));
        // The range from first to the feature branch for src/dir/a.txt lists first and then
        // second.
        assertEquals(List.of("first", "second"), revisions(get("/commit-info/range?repoId=" + repo.id
                + "&revisionA=" + repo.commits.get("first") + "&revisionB=feature&path=src/dir/a.txt")));
    }

    @Test
    void theCommitListKeepsThePageSizeOfEachUser() throws Exception {
        // The page size is stored per user under this key; the finally block puts the changed
        // user's value back to 15.
        String setting = REST + "/user-frontend-settings/gitviewer-page-commits__limit";
        String commits = REST + "/commit-info/commits?repoId=" + repo.id + "&branchName=feature";
        try {
            // The body 1 is a bare JSON number, which sets this user's page size to one commit.
            assertEquals(200, TestHost.call("POST", setting, "bob", "application/json", "1").status);
            // With no limit in the query, the stored size of 1 applies: total stays 4 while count
            // is 1.
            assertTrue(TestHost.get(commits, "bob").body.startsWith("{\"success\":true,\"total\":4,\"offset\":0,\"count\":1,"));
            // saveLimit=true uses 3 for this call and also stores it, which is why the next plain
            // call returns count 3.
            assertTrue(TestHost.get(commits + "&limit=3&saveLimit=true", "bob").body.contains("\"count\":3,"));
            assertTrue(TestHost.get(commits, "bob").body.contains("\"count\":3,"));
            // Another user's setting is left alone, and that user gets count 4.
            assertTrue(TestHost.get(commits, "alice").body.contains("\"count\":4,"));
            // A limit of 51 is refused with 400.
            assertEquals(400, TestHost.get(commits + "&limit=51", "bob").status);
        } finally {
            // The stored size is reset to 15 whether or not the assertions passed.
            TestHost.call("POST", setting, "bob", "application/json", "15");
        }
    }

    @Test
    void showsACommitWithItsDiff() throws Exception {
        CommitAction commit = TestActions.create(CommitAction.class);
        commit.setRepoId(repo.id);
        commit.setCommitId(repo.commits.get("second"));
        assertEquals("success", runBehindLicence(commit));
        // The commit named second deletes README.md and bin.dat, adds README2.md and new.txt, and
        // modifies a.txt. The files are expected in this path order.
        assertEquals(List.of("DELETE README.md", "ADD README2.md", "DELETE bin.dat", "ADD new.txt", "MODIFY src/dir/a.txt"),
                commit.getFiles().stream().map((SourceFile f) -> f.getChangeType() + " " + f.getPath()).collect(Collectors.toList()));
        // The commit before second is the one named first.
        assertEquals(repo.commits.get("first"), commit.getPrevCommitId());
        String page = TestActions.render("templates/plugins/git/views/GIJCommit.vm", commit);
        // The page must show a changed line of the diff and link to the previous commit.
        assertTrue(page.contains("<pre>line18 changed</pre>") && page.contains("commitId=" + repo.commits.get("first")), page);

        String info = get("/commit-info?repoId=" + repo.id + "&revision=" + repo.commits.get("second"));
        assertTrue(info.contains("\"commitMessage\":\"DEMO-2 second\""), info);
        // Over the five files in path order, skip=3 starts the list at new.txt, the fourth file,
        // and count=5 allows the rest.
        String files = get("/commit-info/files?repoId=" + repo.id + "&revision=" + repo.commits.get("second") + "&skip=3&count=5");
        assertTrue(files.startsWith("{\"success\":\"true\",\"files\":[{\"path\":\"new.txt\""), files);
        // For src/dir/a.txt the folder and the file name are split with the slash kept on the
        // name, and the counts are one line added and two changed.
        assertTrue(files.contains("{\"path\":\"src/dir/a.txt\",\"folder\":\"src/dir\",\"filename\":\"/a.txt\",\"beginningLines\":0,"
                + "\"endingLines\":0,\"linesAdded\":1,\"linesChanged\":2,\"linesDeleted\":0"), files);
    }

    @Test
    void anUnknownRevisionOrPathGetsTheCodesOwnMessages() throws Exception {
        BrowseGitAction unknownCommit = TestActions.create(BrowseGitAction.class);
        unknownCommit.setRepoId(repo.id);
        unknownCommit.setCommitId("deadbeef");
        // validationErrors returns the action's messages; this one repeats the unknown id exactly
        // as it was given.
        assertEquals(List.of("The revision deadbeef was not found."), validationErrors(unknownCommit));
        BrowseGitAction unknownBranch = TestActions.create(BrowseGitAction.class);
        unknownBranch.setRepoId(repo.id);
        unknownBranch.setBranchName("<nope>");
        // The branch name is HTML-escaped in the message, so < and > come back as &lt; and &gt;.
        assertEquals(List.of("The branch &lt;nope&gt; does not exist."), validationErrors(unknownBranch));

        // An unknown folder lists nothing; an unknown file has no text, which the file view shows as binary.
        BrowseGitAction unknownFolder = TestActions.create(BrowseGitAction.class);
        unknownFolder.setRepoId(repo.id);
        unknownFolder.setBranchName("master");
        unknownFolder.setPath("no/such/folder");
        assertEquals("success", runBehindLicence(unknownFolder));
        assertEquals(List.of(), unknownFolder.getFiles());
        ViewGitFileContentAction unknownFile = TestActions.create(ViewGitFileContentAction.class);
        unknownFile.setRepoId(Integer.toString(repo.id));
        unknownFile.setRevision("master");
        unknownFile.setPath("no-such-file");
        assertEquals("success", runBehindLicence(unknownFile));
        assertTrue(unknownFile.isBinary());

        // Over REST an unknown commit answers 400 with a JSON message, while commit-info below
        // answers 404 for an unknown revision.
        TestHost.Response lastChanges = TestHost.get(REST + "/lastChangesCommits/" + repo.id + "/commitId?commitId=deadbeef&path=", "admin");
        assertEquals(400, lastChanges.status);
        assertTrue(lastChanges.body.contains("\"message\":\"Repository " + repo.id + " has no commit deadbeef.\""), lastChanges.body);
        TestHost.Response commitInfo = TestHost.get(REST + "/commit-info?repoId=" + repo.id + "&revision=nope", "admin");
        assertEquals(404, commitInfo.status);
        assertTrue(commitInfo.body.contains("The revision nope was not found."), commitInfo.body);
        // The file resource answers with an error here; bytes reads the error stream, and the text
        // is decoded as UTF-8 to find the message.
        assertTrue(new String(bytes("/files/" + repo.id + "/master/no-such-file"), StandardCharsets.UTF_8)
                .contains("Can't load a binary content for path = no-such-file and revision = master"));
    }

    /**
     * Splits the JSON at each revisionId key, skips the text before the first one and takes the 40
     * characters after each key as the hash. It then finds the name in repo.commits whose value is
     * that hash; get throws if a hash has no name, which fails the test.
     */
    private static List<String> revisions(String json) {
        return List.of(json.split("\"revisionId\":\"")).stream().skip(1).map(s -> s.substring(0, 40))
                .map(id -> repo.commits.entrySet().stream().filter(e -> e.getValue().equals(id)).findFirst().get().getKey())
                .collect(Collectors.toList());
    }

    private static HttpURLConnection open(String path) throws Exception {
        // Opens a raw HttpURLConnection to the running host's port, so the headers, content type
        // and byte stream can be set and read directly, and sends basic credentials for admin.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + TestHost.get().getPort() + REST + path).openConnection();
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
        // The error of the file resource is written as JSON when the client asks for it.
        connection.setRequestProperty("Accept", "application/octet-stream, application/json");
        return connection;
    }

    /**
     * A null fromBrowser leaves the header off; otherwise its value is sent as X-BBB-file-content.
     * getContentType sends the request and returns the response's Content-Type.
     */
    private static String contentType(String path, String fromBrowser) throws Exception {
        HttpURLConnection connection = open(path);
        if (fromBrowser != null) {
            connection.setRequestProperty("X-BBB-file-content", fromBrowser);
        }
        return connection.getContentType();
    }

    private static byte[] bytes(String path) throws Exception {
        HttpURLConnection connection = open(path);
        // For a status of 400 or more the body is read from the error stream, because
        // HttpURLConnection.getInputStream throws for error statuses.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return in.readAllBytes();
        }
    }
}
