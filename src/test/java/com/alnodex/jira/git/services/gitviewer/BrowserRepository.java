package com.alnodex.jira.git.services.gitviewer;

import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.indexer.revisions.ReindexProgressMonitor;
import com.alnodex.jira.git.services.indexer.revisions.RevisionIndexUpdater;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import standin.TestActions;
import webwork.action.ServletActionContext;
import standin.TestHost;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A repository for the repository browser tests, made with JGit and connected to the test host over
 * HTTP, and the web actions of the browser run behind the licence check.
 * <pre>
 * first   DEMO-1  src/dir/a.txt (20 lines), README.md, bin.dat (binary)          master
 * second  DEMO-2  a.txt: line 3 changed and a line added after it, line 18 changed;
 *                 README.md renamed to README2.md,
 *                 bin.dat deleted, new.txt added; tag v1
 * feature TEST-1  feat.txt, pic.bin (binary)                                    feature
 * more    DEMO-3  a line more in feat.txt                                       feature
 * master  DEMO-4  new.txt changed                                               master
 * </pre>
 */
public final class BrowserRepository {

    public static final String REST = "/rest/gitplugin/1.0";
    public static final String LICENCE = "There is no licence for the Git plug-in. Git data is not shown until a licence is installed.";

    public final File dir;
    public final int id;
    /** The commit ids by the names above. */
    public final Map<String, String> commits = new HashMap<>();

    private BrowserRepository(File dir, String name) throws Exception {
        this.dir = dir;
        try (Git git = Git.init().setDirectory(dir).setInitialBranch("master").call()) {
            StringBuilder lines = new StringBuilder();
            for (int i = 1; i <= 20; i++) {
                lines.append("line").append(i).append('\n');
            }
            write("src/dir/a.txt", lines.toString());
            write("README.md", "hello\n");
            Files.write(new File(dir, "bin.dat").toPath(), new byte[]{0, 1, 2, 'P', 'N', 'G'});
            commit(git, "first", "DEMO-1 first");
            write("src/dir/a.txt", lines.toString().replace("line3\n", "line3 changed\nline3 added\n").replace("line18\n", "line18 changed\n"));
            new File(dir, "README.md").renameTo(new File(dir, "README2.md"));
            new File(dir, "bin.dat").delete();
            write("new.txt", "new\n");
            commit(git, "second", "DEMO-2 second");
            git.tag().setName("v1").call();
            git.checkout().setCreateBranch(true).setName("feature").call();
            write("feat.txt", "feat\n");
            Files.write(new File(dir, "pic.bin").toPath(), new byte[]{0, (byte) 0xff, 0, 'x'});
            commit(git, "feature", "TEST-1 feature work");
            write("feat.txt", "feat\nmore\n");
            commit(git, "more", "DEMO-3 more feature");
            git.checkout().setName("master").call();
            write("new.txt", "new\nchanged on master\n");
            commit(git, "master", "DEMO-4 master only");
        }
        TestHost.Response created = TestHost.call("POST", REST + "/repository", "admin", "application/json",
                "{\"displayName\":\"" + name + "\",\"origin\":\"" + dir.getPath() + "\",\"global\":true}");
        assertEquals(200, created.status, created.body);
        Matcher matcher = Pattern.compile("^\\{\"id\":(\\d+)").matcher(created.body);
        assertTrue(matcher.find(), created.body);
        id = Integer.parseInt(matcher.group(1));
    }

    /** A new repository in a temporary folder, connected under the name. */
    public static BrowserRepository connect(String name) throws Exception {
        TestHost.get();
        return new BrowserRepository(Files.createTempDirectory("browser").toFile(), name);
    }

    /** Disconnects the repository, its files kept. */
    public void disconnect() throws Exception {
        TestHost.call("DELETE", REST + "/repository?id=" + id + "&deleteFiles=false&sync=true", "admin", "application/json", null);
    }

    /** Indexes the repository: the work the licence holds back, as the reindex queue runs it (branch lists, issues). */
    public void index() throws Exception {
        ComponentAccessor.getOSGiComponentInstanceOfType(RevisionIndexUpdater.class).updateIndexLocally("browser-test",
                ComponentAccessor.getOSGiComponentInstanceOfType(MultipleGitRepositoryManager.class).getSingleGitManager(id),
                new ReindexProgressMonitor(), Locale.ENGLISH, 0, true, false);
    }

    /**
     * Runs an action as the host would with a licence: its validation (the licence check adds the only
     * message, which is then taken away) and then doExecute(); returns the result.
     */
    public static String runBehindLicence(JiraWebActionSupport action) throws Exception {
        TestActions.validate(action);
        assertEquals(List.of(LICENCE), new ArrayList<>(action.getErrorMessages()));
        action.setErrorMessages(new ArrayList<>());
        return TestActions.execute(action);
    }

    /**
     * Runs an action behind the licence check, as {@link #runBehindLicence}, in a request to the page;
     * returns the address the action redirects to.
     */
    public static String redirectBehindLicence(JiraWebActionSupport action, String page) throws Exception {
        String[] location = new String[1];
        ServletActionContext.setRequest((HttpServletRequest) Proxy.newProxyInstance(BrowserRepository.class.getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) -> method.getName().equals("getServletPath")
                        ? "/secure/" + page + ".jspa" : method.getName().equals("getContextPath") ? "" : null));
        ServletActionContext.setResponse((HttpServletResponse) Proxy.newProxyInstance(BrowserRepository.class.getClassLoader(),
                new Class<?>[]{HttpServletResponse.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendRedirect")) {
                        location[0] = (String) args[0];
                    }
                    return null;
                }));
        try {
            assertEquals("none", runBehindLicence(action));
            return location[0];
        } finally {
            ServletActionContext.setRequest(null);
            ServletActionContext.setResponse(null);
        }
    }

    /** The messages of the action's validation other than the licence message. */
    public static List<String> validationErrors(JiraWebActionSupport action) throws Exception {
        TestActions.validate(action);
        List<String> errors = new ArrayList<>(action.getErrorMessages());
        assertTrue(errors.remove(LICENCE), errors.toString());
        return errors;
    }

    private void write(String path, String text) throws Exception {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private void commit(Git git, String name, String message) throws Exception {
        git.add().addFilepattern(".").call();
        // A minute between the commits, so that the logs have one order.
        PersonIdent ann = new PersonIdent("Ann", "ann@example.com", new Date(1700000000000L + commits.size() * 60000L), TimeZone.getTimeZone("UTC"));
        RevCommit commit = git.commit().setAll(true).setMessage(message).setAuthor(ann).setCommitter(ann).call();
        commits.put(name, commit.getName());
    }
}
