/*
 * Drives the diff actions and the repository manager against one connected test repository whose
 * named commits are looked up in repo.commits. The repository is connected once for the class and
 * disconnected at the end, and each test logs in as admin and logs out afterwards. Hunks are
 * compared as strings built by describe, so one assertion covers ranges, line numbers, types and
 * code together. One test lowers the global diff size threshold and restores it in a finally
 * block.
 */
package com.alnodex.jira.git.action.diff;

import com.alnodex.common.git.diff.bean.CodeDiff;
import com.alnodex.common.git.diff.bean.CodeLine;
import com.alnodex.common.git.diff.bean.SourceFile;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitviewer.BrowserRepository;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.atlassian.jira.component.ComponentAccessor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.TestActions;

import java.lang.ref.SoftReference;
import java.util.List;
import java.util.stream.Collectors;

import static com.alnodex.jira.git.services.gitviewer.BrowserRepository.runBehindLicence;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The diff of a commit or of a file between two refs, the hidden lines of a hunk, and the rules of the diffs
 * (hunks and their context, binary files, renames, the size threshold). The actions run behind the licence check.
 */
class DiffActionTest {

    private static BrowserRepository repo;

    @BeforeAll
    static void connect() throws Exception {
        repo = BrowserRepository.connect("diff-repo");
    }

    @AfterAll
    static void disconnect() throws Exception {
        repo.disconnect();
    }

    @BeforeEach
    void logIn() throws Exception {
        TestActions.logIn("admin");
    }

    @AfterEach
    void logOut() throws Exception {
        TestActions.logIn(null);
    }

    /**
     * Sets every parameter, nulls included, and fails unless the licensed run returns success.
     */
    private static DiffAction diff(String revision, String revisionA, String revisionB, String path) throws Exception {
        DiffAction diff = TestActions.create(DiffAction.class);
        diff.setRepoId(Integer.toString(repo.id));
        diff.setRevision(revision);
        diff.setRevisionA(revisionA);
        diff.setRevisionB(revisionB);
        diff.setPath(path);
        assertEquals("success", runBehindLicence(diff));
        return diff;
    }

    /**
     * The files come back as an ordered list, and the tests pick them by index.
     */
    private static List<SourceFile> diffOf(String commit) throws Exception {
        return ComponentAccessor.getOSGiComponentInstanceOfType(MultipleGitRepositoryManager.class).getSingleGitManager(repo.id)
                .getDiffsForRevision(repo.commits.get(commit), null).getDiff();
    }

    /** A hunk as "a-start..end b-start..end: old-no/new-no type code | ...". */
    private static String describe(CodeDiff hunk) {
        return hunk.getaStartLine() + ".." + hunk.getaEndLine() + " " + hunk.getbStartLine() + ".." + hunk.getbEndLine() + ": "
                + hunk.getLines().stream().map(SoftReference::get).map((CodeLine l) -> (l.getLineNo() == null ? "-" : l.getLineNo())
                        + "/" + (l.getLineNoNew() == null ? "-" : l.getLineNoNew()) + " " + l.getType() + " " + l.getCode())
                .collect(Collectors.joining(" | "));
    }

    private static List<String> describe(SourceFile file) {
        return file.getDiffs().stream().map(d -> describe((CodeDiff) d)).collect(Collectors.toList());
    }

    @Test
    void showsTheDiffOfACommitAndOfAFileBetweenTwoRefs() throws Exception {
        DiffAction commit = diff(repo.commits.get("second"), null, null, null);
        assertEquals(5, commit.getFiles().size());
        // Added lines appear in the rendered template as pre blocks.
        assertTrue(TestActions.render("templates/plugins/git/views/diff.vm", commit).contains("<pre>line3 added</pre>"));

        // Between two refs the diff starts at their merge base: the change made on master only is not in it.
        DiffAction file = diff(null, "master", repo.commits.get("more"), "feat.txt");
        // feat.txt shows only its two added lines, numbered on the new side.
        assertEquals(List.of("0..0 0..2: -/1 ADD feat | -/2 ADD more"), describe(file.getFiles().get(0)));
        assertEquals(List.of(), diff(null, "master", repo.commits.get("more"), "new.txt").getFiles());
    }

    @Test
    void expandsTheHiddenLinesNextToAHunk() throws Exception {
        DiffExpanderAction below = TestActions.create(DiffExpanderAction.class);
        below.setRepoId(Integer.toString(repo.id));
        below.setRevision(repo.commits.get("second"));
        below.setPath("src/dir/a.txt");
        below.setExpanderLineNumber(7);
        assertEquals("success", runBehindLicence(below));
        // Below the first hunk: up to the next hunk, old numbers one behind for the line the hunk added.
        assertEquals(List.of("7..15 0..0: 7/8 CONTEXT line7 | 8/9 CONTEXT line8 | 9/10 CONTEXT line9 | 10/11 CONTEXT line10"
                + " | 11/12 CONTEXT line11 | 12/13 CONTEXT line12 | 13/14 CONTEXT line13 | 14/15 CONTEXT line14"), describe(below.getFile()));

        below.setExpanderLineNumber(2);
        assertEquals(List.of("0..2 0..0: 1/1 CONTEXT line1 | 2/2 CONTEXT line2"), describe(below.getFile()));
        below.setExpanderLineNumber(21);
        below.setDiffNumber(1);
        assertEquals(List.of("21..21 0..0: "), describe(below.getFile()));

        DiffExpanderAction noPath = TestActions.create(DiffExpanderAction.class);
        noPath.setRepoId(Integer.toString(repo.id));
        noPath.setRevision(repo.commits.get("second"));
        // Validation lets the missing path through; only execution rejects it, with this message.
        TestActions.validate(noPath);
        assertEquals("The parameter path is required.", assertThrows(Exception.class, () -> TestActions.execute(noPath)).getMessage());
    }

    @Test
    void hunksKeepThreeLinesOfContextAndCountAReplacedLineAsChanged() throws Exception {
        SourceFile file = diffOf("second").get(4);
        assertEquals(List.of("0..6 0..7: 1/1 CONTEXT line1 | 2/2 CONTEXT line2 | 3/- DELETE line3 | -/3 ADD line3 changed"
                        + " | -/4 ADD line3 added | 4/5 CONTEXT line4 | 5/6 CONTEXT line5 | 6/7 CONTEXT line6",
                "14..20 15..21: 15/16 CONTEXT line15 | 16/17 CONTEXT line16 | 17/18 CONTEXT line17 | 18/- DELETE line18"
                        + " | -/19 ADD line18 changed | 19/20 CONTEXT line19 | 20/21 CONTEXT line20"), describe(file));
        CodeDiff first = (CodeDiff) file.getDiffs().get(0);
        // One deleted and two added lines: the pair line3 / line3 changed counts as one changed,
        // the leftover addition as one added, and nothing as deleted.
        assertEquals("+1 ~1 -0", "+" + first.getLinesAdded() + " ~" + first.getLinesChanged() + " -" + first.getLinesDeleted());
    }

    @Test
    void binaryFilesGetAMessageInPlaceOfTheirLines() throws Exception {
        // Binary content is not diffed; one context line carries the message, numbered on the old
        // side only.
        assertEquals(List.of("0..0 0..1: 1/- CONTEXT Binary file added"), describe(diffOf("first").get(1)));
        assertEquals(List.of("0..0 0..1: 1/- CONTEXT Binary file deleted"), describe(diffOf("second").get(2)));
        // The deleted binary reports its old path.
        assertEquals("bin.dat", diffOf("second").get(2).getPath());
    }

    @Test
    void aRenamedFileIsADeletionAndAnAddition() throws Exception {
        List<SourceFile> files = diffOf("second");
        // No rename detection: README.md is deleted and README2.md added, each with its one line.
        assertEquals("DELETE README.md: 0..1 0..0: 1/- DELETE hello", files.get(0).getChangeType() + " " + files.get(0).getPath()
                + ": " + describe(files.get(0)).get(0));
        assertEquals("ADD README2.md: 0..0 0..1: -/1 ADD hello", files.get(1).getChangeType() + " " + files.get(1).getPath()
                + ": " + describe(files.get(1)).get(0));
    }

    @Test
    void aDiffOverTheGlobalSizeThresholdKeepsItsCountsButNotItsLines() throws Exception {
        GlobalSettingsManager settings = ComponentAccessor.getOSGiComponentInstanceOfType(GlobalSettingsManager.class);
        // 10 is small enough that the first hunk of the second commit is cut.
        settings.setDiffSizeThreshold(10);
        try {
            CodeDiff hunk = (CodeDiff) diffOf("second").get(4).getDiffs().get(0);
            // The truncated hunk has no lines but still reports one added and one changed.
            assertEquals("true 0 +1 ~1", hunk.isTruncated() + " " + hunk.getLines().size() + " +" + hunk.getLinesAdded() + " ~" + hunk.getLinesChanged());
            // The master commit's diff stays under the threshold and keeps its lines.
            assertEquals(List.of("0..1 0..2: 1/1 CONTEXT new | -/2 ADD changed on master"), describe(diffOf("master").get(0)));
        } finally {
            // Reset in finally so that a failed assertion does not leave other tests with
            // truncated diffs.
            settings.setDiffSizeThreshold(4096);
        }
    }
}
