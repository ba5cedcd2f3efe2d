/*
 * Sets web link formats on a test repository through the repository REST endpoint. It then reads
 * back the external file links of the commit named second and the name of the repository's link
 * renderer. The first test sets all formats and checks each file link by kind of change, as well
 * as the commit link on the rendered commit page. The second shows that a link with a placeholder
 * left unreplaced becomes null, and how the service's name is chosen. Each test connects its own
 * repository and disconnects it in finally.
 */
package com.alnodex.jira.git.services.weblinks;

import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitviewer.BrowserRepository;
import com.alnodex.jira.git.services.gitviewer.commits.CommitAction;
import com.atlassian.jira.component.ComponentAccessor;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import standin.TestActions;
import standin.TestHost;

import static com.alnodex.jira.git.services.gitviewer.BrowserRepository.REST;
import static com.alnodex.jira.git.services.gitviewer.BrowserRepository.runBehindLicence;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Links from a repository's commits and files to the pages of its hosting service, set with the repository. */
class WebLinksTest {

    /** Changes the repository over HTTP with the web link fields given as JSON members. */
    private static void setWebLinks(BrowserRepository repo, String fields) throws Exception {
        // Sends the whole repository: its id, the display name, its local folder as origin and
        // global, plus the given fields, and expects 200.
        TestHost.Response changed = TestHost.call("PUT", REST + "/repository", "admin", "application/json", "{\"id\":" + repo.id
                + ",\"displayName\":\"weblinks-repo\",\"origin\":\"" + repo.dir.getPath() + "\",\"global\":true," + fields + "}");
        assertEquals(200, changed.status, changed.body);
    }

    private static String externalFilesUrls(BrowserRepository repo, String commit) throws Exception {
        String files = TestHost.get(REST + "/commit-info/files?repoId=" + repo.id + "&revision=" + repo.commits.get(commit)
                + "&skip=0&count=10", "admin").body;
        // Keeps the body from the externalFilesUrls member to its end, so the comparisons include
        // the closing ]}.
        return files.substring(files.indexOf("\"externalFilesUrls\":"));
    }

    private static String name(BrowserRepository repo) {
        // The name is read from the link renderer of the repository's git manager.
        return ComponentAccessor.getOSGiComponentInstanceOfType(MultipleGitRepositoryManager.class).getSingleGitManager(repo.id)
                .getLinkRenderer().getName();
    }

    @Test
    void linksACommitAndItsFilesToTheHostingService() throws Exception {
        BrowserRepository repo = BrowserRepository.connect("weblinks-repo");
        try {
            String base = "https://gitlab.example.com/g/r/-/";
            // The expected links show the placeholders: ${rev} the commit, ${path} the file path,
            // ${parent} the commit before it, and ${sha1path} the SHA-1 hex of the path.
            setWebLinks(repo, "\"webLinkType\":\"gitlab\",\"changesetFormat\":\"" + base + "commit/${rev}\",\"fileAddedFormat\":\"" + base
                    + "blob/${rev}/${path}\",\"fileModifiedFormat\":\"" + base + "commit/${rev}#${sha1path}\",\"fileDeletedFormat\":\""
                    + base + "blob/${parent}/${path}\"");
            String first = repo.commits.get("first");
            String second = repo.commits.get("second");
            // Five files in order: README.md and bin.dat link at the first commit through the
            // deleted format, and README2.md and new.txt at the second. src/dir/a.txt goes through
            // the modified format with the SHA-1 hex of its path as anchor.
            assertEquals("\"externalFilesUrls\":[\"" + base + "blob/" + first + "/README.md\",\"" + base + "blob/" + second
                    + "/README2.md\",\"" + base + "blob/" + first + "/bin.dat\",\"" + base + "blob/" + second + "/new.txt\",\""
                    + base + "commit/" + second + "#" + DigestUtils.sha1Hex("src/dir/a.txt") + "\"]}", externalFilesUrls(repo, "second"));

            TestActions.logIn("admin");
            CommitAction commit = TestActions.create(CommitAction.class);
            commit.setRepoId(repo.id);
            commit.setCommitId(second);
            // The action must succeed before its template can be rendered with its data.
            assertEquals("success", runBehindLicence(commit));
            String page = TestActions.render("templates/plugins/git/views/GIJCommit.vm", commit);
            // The commit page links to the changeset format and labels the link with the type's
            // name.
            assertTrue(page.contains("href=\"" + base + "commit/" + second + "\">GitLab <span"), page);
        } finally {
            TestActions.logIn(null);
            repo.disconnect();
        }
    }

    @Test
    void aLinkWithAPlaceholderLeftIsNoneAndTheServiceIsNamedByTypeOrHost() throws Exception {
        BrowserRepository repo = BrowserRepository.connect("weblinks-repo");
        try {
            // No type is set, and the only file format uses ${changePath}, so every file link is
            // null and the name is taken from the host of the changeset format.
            setWebLinks(repo, "\"changesetFormat\":\"https://git.example.org/r/commit/${rev}\","
                    + "\"fileModifiedFormat\":\"https://git.example.org/r/${changePath}\"");
            assertEquals("git.example.org", name(repo));
            assertEquals("\"externalFilesUrls\":[null,null,null,null,null]}", externalFilesUrls(repo, "second"));

            // A type alone is no web link; with a format the type's name from the templates is taken.
            setWebLinks(repo, "\"webLinkType\":\"github\"");
            assertEquals("git.example.org", name(repo));
            setWebLinks(repo, "\"webLinkType\":\"github\",\"changesetFormat\":\"https://github.com/o/r/commit/${rev}\"");
            assertEquals("GitHub", name(repo));
        } finally {
            repo.disconnect();
        }
    }
}
