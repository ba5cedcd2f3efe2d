/*
 * Turns jgit diff results into lists of SourceFile wrapped in a DiffResult, either for one commit
 * against its parents or for two arbitrary revisions. getDiffEntryList walks the trees of a commit
 * and its parents to produce DiffEntry objects, and builds MergeDiffEntry instances itself for
 * merge commits. getDiff passes those entries, or the output of jgit's DiffCommand for two
 * revisions, to buildDiffResult. That method asks a DiffBuilderFactory for a CodeDiffBuilder per
 * entry, measures the code text of the built line diffs and stops once a shared character budget
 * is exceeded. Static helpers sum line counts and list line-number pairs for CodeDiff lists that
 * are already built.
 */
package com.alnodex.common.git.diff;

import com.alnodex.common.git.diff.bean.CodeDiff;
import com.alnodex.common.git.diff.bean.CodeLine;
import com.alnodex.common.git.diff.bean.DiffResult;
import com.alnodex.common.git.diff.bean.HasLineCounts;
import com.alnodex.common.git.diff.bean.SourceFile;
import com.alnodex.common.git.diff.builder.CodeDiffBuilder;
import com.alnodex.common.i18n.I18nHelper;
import com.alnodex.common.log.Log;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.jgit.api.DiffCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.errors.CorruptObjectException;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.AbbreviatedObjectId;
import org.eclipse.jgit.lib.MutableObjectId;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevFlag;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.AbstractTreeIterator;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Предназначена для создания объектов {@link CodeDiff} на основе результатов работы команды diff jgit'a.
 */
public class DiffUtils {

    /**
     * Fallback logger for buildDiffResult when callers pass no Log; the Log parameter there shares
     * this name, so the fallback has to be reached as DiffUtils.log.
     */
    private static Logger log = LoggerFactory.getLogger(DiffUtils.class);

    /**
     * Size threshold passed to the diff builders.
     */
    public static final int DIFF_SIZE_THRESHOLD = 4 * 1024;

    /**
     * Handed to every DiffBuilderFactory created in buildDiffResult.
     */
    private final I18nHelper i18nHelper;

    public DiffUtils(I18nHelper i18nHelper){
        this.i18nHelper = i18nHelper;
    }
    /**
     * Collects tree ids in the order TreeWalk.reset needs for getDiffEntryList: one per parent in
     * parent order, then the commit's own tree last. For a commit with two parents the array holds
     * three ids, and the commit tree sits at index 2.
     */
    private static ObjectId[] trees(RevCommit commit) {
        final ObjectId[] r = new ObjectId[commit.getParentCount() + 1];
        for (int i = 0; i < r.length - 1; i++) {
            r[i] = commit.getParent(i).getTree().getId();
        }
        r[r.length - 1] = commit.getTree().getId();
        return r;
    }

    /**
     * Reports whether the entry at the walk's current path in tree myTree has the same raw mode
     * and object id as in at least one lower-indexed tree. getDiffEntryList passes the commit
     * tree's index, so only the parent trees before it are checked.
     */
    private static boolean matchAnyParent(TreeWalk walk, int myTree) {
        final int m = walk.getRawMode(myTree);
        for (int pIdx = 0; pIdx < myTree; pIdx++) {
            if (walk.getRawMode(pIdx) == m && walk.idEqual(pIdx, myTree))
                return true;
        }
        return false;
    }

    /**
     * Flattens the lines of all given diffs into (old line number, new line number) pairs, in diff
     * and line order. Lines whose soft reference has already been cleared are skipped, so the
     * result can be shorter than the real line count. A missing number becomes 0, so a line that
     * exists only in the new file, with new number 12, yields (0, 12).
     */
    public static List<Pair<Long, Long>> getDiffLinesRange(List<CodeDiff> diffs) {
        List<Pair<Long, Long>> result = new ArrayList<>();
        for (CodeDiff diff : diffs) {
            for (SoftReference<CodeLine> lineRef : diff.getLines()) {
                final CodeLine line = lineRef.get();
                if (line != null) {
                    Long lineNo = line.getLineNo() != null ? line.getLineNo().longValue() : 0L;
                    Long lineNoNew = line.getLineNoNew() != null ? line.getLineNoNew().longValue() : 0L;
                    result.add(new ImmutablePair<>(lineNo, lineNoNew));
                }
            }
        }
        return result;
    }

    /**
     * buildDiffResult reads the threshold through this instance method rather than through the
     * constant directly.
     */
    public int getDiffSizeThreshold(){
        return DIFF_SIZE_THRESHOLD;
    }
    /**
     * Вычисляет кол-во строк добавленных, удаленных и измененных.
     * Увеличивает текущие значения счётчиков в переданных объектах на суммы по всем различиям.
     *
     * @param diffs список различий
     * @param beans состояние общего кол-ва строк
     */
    public static void calculateLineCounts(List<CodeDiff> diffs, HasLineCounts... beans) {
        // Totals are summed over all diffs first, and then the same totals are added to every
        // bean. For diffs adding 3 and 5 lines, a bean already holding 10 added lines ends with
        // 18. An empty diff list leaves every bean unchanged.
        Long linesAdded = 0L;
        Long linesChanged = 0L;
        Long linesDeleted = 0L;

        for (CodeDiff codeDiff : diffs) {
            linesDeleted = linesDeleted + codeDiff.getLinesDeleted();
            linesAdded = linesAdded + codeDiff.getLinesAdded();
            linesChanged = linesChanged + codeDiff.getLinesChanged();
        }
        for (HasLineCounts bean : beans) {
            Long currentLinesAdded = bean.getLinesAdded();
            Long currentLinesChanged = bean.getLinesChanged();
            Long currentLinesDeleted = bean.getLinesDeleted();

            bean.setLinesAdded(currentLinesAdded + linesAdded);
            bean.setLinesDeleted(currentLinesDeleted + linesDeleted);
            bean.setLinesChanged(currentLinesChanged + linesChanged);
        }

    }

    /**
     * @deprecated use {@link #calculateLineCounts(List, HasLineCounts[])}
     */
    @Deprecated
    public static void calculateLineCounts(List<CodeDiff> diffs, boolean includeTruncated, HasLineCounts... beans) {
        // The includeTruncated flag is ignored.
        calculateLineCounts(diffs, beans);
    }

    /**
     * Смотрим изменения в целом репозитории (сравниваем коммит с его родителями).
     *
     * @param repository  репозиторий
     * @param revision    хэш коммита
     * @param maxSizeToTruncate     максимально допустимый суммарный объем изменений
     * @param fromEncoding кодировка репозитория
     * @return изменения
     */
    public DiffResult getDiff(Repository repository, String revision, Long maxSizeToTruncate, String fromEncoding) throws Exception {
        return getDiff(null, repository, revision, null, maxSizeToTruncate, fromEncoding);
    }

    /**
     * Смотрим изменения в целом репозитории (сравниваем коммит с его родителями).
     * @param log         лог, в который будут писаться ошибки
     * @param repository  репозиторий
     * @param revision    хэш коммита
     * @param maxSizeToTruncate     максимально допустимый суммарный объем изменений
     * @param fromEncoding кодировка репозитория
     * @return изменения
     */
    public DiffResult getDiff(Log log, Repository repository, String revision, Long maxSizeToTruncate, String fromEncoding) throws Exception {
        return getDiff(log, repository, revision, null, maxSizeToTruncate, fromEncoding);
    }


    /**
     * Смотрим изменения в файле (сравниваем коммит с его родителями).
     * @param repository  репозиторий
     * @param revision    хэш коммита
     * @param path        путь для которого смотрим изменения
     * @param maxSizeToTruncate     максимально допустимый суммарный объем изменений
     * @param fromEncoding кодировка репозитория
     * @return изменения
     */
    public DiffResult getDiff(Repository repository, String revision, String path, Long maxSizeToTruncate, String fromEncoding) throws Exception {
        return getDiff(null, repository, revision, path, maxSizeToTruncate, fromEncoding);
    }


    /**
     * Смотрим изменения в файле (сравниваем коммит с его родителями).
     * @param log         лог, в который будут писаться ошибки
     * @param repository  репозиторий
     * @param revision    хэш коммита
     * @param path        путь для которого смотрим изменения
     * @param maxSizeToTruncate     максимально допустимый суммарный объем изменений
     * @param fromEncoding кодировка репозитория
     * @return изменения
     */
    public DiffResult getDiff(Log log, Repository repository, String revision, String path, Long maxSizeToTruncate, String fromEncoding) throws Exception {
        // Entries come from the commit-versus-parents walk, and the single-revision overloads
        // above all end here with a null log or path where they have none.
        List<DiffEntry> diffs = getDiffEntryList(repository, revision, path);
        return buildDiffResult(log, repository, diffs, maxSizeToTruncate, fromEncoding, true);
    }

    public DiffResult getDiff(Repository repository, String revisionA, String revisionB, String path, String fromEncoding, boolean buildDiff) throws Exception {
        return getDiff(null, repository, revisionA, revisionB, path, fromEncoding, buildDiff);
    }


    /**
     * Compares the tree of revisionA (old side) with the tree of revisionB (new side) through
     * jgit's DiffCommand, optionally limited to path. No size limit applies here, because
     * buildDiffResult gets a null maxSizeToTruncate. When buildDiff is false, each SourceFile
     * carries only its names, ids and change type, with an empty diff list.
     */
    public DiffResult getDiff(Log log, Repository repository, String revisionA, String revisionB, String path, String fromEncoding, boolean buildDiff) throws Exception {
        // A null revision gives a null iterator, which leaves DiffCommand to choose that side
        // itself. A revisionA that does not resolve gives an empty tree, so every file of
        // revisionB appears as added.
        AbstractTreeIterator oldTreeIter = getOldTreeIter(repository, revisionA);
        AbstractTreeIterator newTreeIter = getNewTreeIter(repository, revisionB);
        try (Git git = new Git(repository)) {
            final DiffCommand diffCommand = git.diff();
            if (StringUtils.isNotEmpty(path)) {
                diffCommand.setPathFilter(PathFilter.create(path));
            }
            List<DiffEntry> diffs = diffCommand.setNewTree(newTreeIter).setOldTree(oldTreeIter).call();
            return buildDiffResult(log, repository, diffs, null, fromEncoding, buildDiff);
        }
    }

    public DiffResult getDiff(Repository repository, String revisionA, String revisionB, String path, String fromEncoding) throws Exception {
        return getDiff(repository, revisionA, revisionB, path, fromEncoding, true);
    }
    /**
     * Смотрим изменения в коммите (сравниваем с предыдущим коммитом).
     *
     * @param repository репозиторий
     * @param revision   хэш коммита
     * @return изменения в коммите
     */
    public static List<DiffEntry> getDiffEntryList(Repository repository, String revision) throws MissingObjectException, IncorrectObjectTypeException, CorruptObjectException, IOException {
        return getDiffEntryList(repository, revision, null);
    }

    /**
     * Смотрим изменения в коммите (сравниваем с предыдущим коммитом).
     *
     * @param repository репозиторий
     * @param revision   хэш коммита
     * @param path       путь для которого смотрим изменения
     * @return изменения в коммите
     */
    public static List<DiffEntry> getDiffEntryList(Repository repository, String revision, String path) throws MissingObjectException, IncorrectObjectTypeException, CorruptObjectException, IOException {
        List<DiffEntry> result = new ArrayList<>();
        final ObjectId objectId = repository.resolve(revision);
        try (ObjectReader reader = repository.newObjectReader(); RevWalk rw = new RevWalk(reader)) {
            // With commit-time ordering and a single start commit, the first rw.next() below
            // returns that commit itself.
            rw.sort(RevSort.COMMIT_TIME_DESC, true);
            rw.sort(RevSort.BOUNDARY, true);
            final RevCommit c = rw.parseCommit(objectId);
            if (c.has(RevFlag.UNINTERESTING))
                rw.markUninteresting(c);
            else
                rw.markStart(c);
            try (TreeWalk tw = new TreeWalk(repository)) {
                tw.setRecursive(true);
                tw.setFilter(TreeFilter.ANY_DIFF);
                if (StringUtils.isNotEmpty(path)) {
                    tw.setFilter(PathFilter.create(path));
                }
                final RevCommit commit = rw.next();
                // A commit with parents is compared against all of them at once. A root commit
                // gets an empty tree as its old side, so every file shows as added.
                if (commit.getParentCount() > 0) {
                    // All trees: parents and current commit for TreeWalk
                    final ObjectId[] trees = trees(commit);
                    tw.reset(trees);
                } else {
                    // Initial commit
                    tw.reset();
                    tw.addTree(new EmptyTreeIterator());
                    tw.addTree(commit.getTree());
                }
                // More than two trees means a merge commit, which DiffEntry.scan cannot take
                // because it needs exactly two trees. Entries are therefore built by hand, against
                // the first parent (tree 0).
                if (tw.getTreeCount() > 2) {
                    final int nTree = tw.getTreeCount();
                    int myTree = nTree - 1;
                    while (tw.next()) {
                        // Paths whose version in the commit equals the version in any parent are
                        // skipped, so only paths that differ from every parent are reported.
                        if (matchAnyParent(tw, myTree)) continue;
                        MergeDiffEntry mde = new MergeDiffEntry();
                        mde.setOldPath(tw.getPathString());
                        mde.setNewPath(tw.getPathString());
                        // A raw mode of 0 means the path is absent from that tree. Absent in the
                        // first parent but present in the commit gives ADD, the reverse gives
                        // DELETE, and anything else ends as MODIFY.
                        int mode0 = tw.getRawMode(0);
                        int mode1 = tw.getRawMode(myTree);
                        mde.setChangeType(DiffEntry.ChangeType.MODIFY);
                        if (mode0 == 0 && mode1 != 0) {
                            mde.setChangeType(DiffEntry.ChangeType.ADD);
                        } else if (mode0 != 0 && mode1 == 0) {
                            mde.setChangeType(DiffEntry.ChangeType.DELETE);
                        } else if (mode0 != mode1 && tw.idEqual(0, myTree)) {
                            mde.setChangeType(DiffEntry.ChangeType.MODIFY);
                        }
                        // Old id and mode are taken from the first parent, and new id and mode
                        // from the commit tree.
                        MutableObjectId idBuf = new MutableObjectId();
                        tw.getObjectId(idBuf, 0);
                        mde.setOldId(AbbreviatedObjectId.fromObjectId(idBuf));
                        tw.getObjectId(idBuf, myTree);
                        mde.setNewId(AbbreviatedObjectId.fromObjectId(idBuf));
                        mde.setOldMode(tw.getFileMode(0));
                        mde.setNewMode(tw.getFileMode(myTree));
                        result.add(mde);
                    }
                } else {
                    // With exactly two trees (one parent, or the empty tree for a root commit),
                    // jgit builds the entries itself.
                    List<DiffEntry> entries = DiffEntry.scan(tw);
                    result.addAll(entries);
                }
            }
        }
        return result;
    }

    /**
     * For a deleted file jgit's new path is /dev/null, so the old path is used; every other change
     * type reports the new path.
     */
    public static String getPath(DiffEntry diff) {
        DiffEntry.ChangeType changeType = diff.getChangeType();
        return changeType == DiffEntry.ChangeType.DELETE ? diff.getOldPath() : diff.getNewPath();
    }

    /**
     * Same choice for the blob: a deleted file's content exists only under its old id.
     */
    private static String getBlobId(DiffEntry diff) {
        DiffEntry.ChangeType changeType = diff.getChangeType();
        return changeType == DiffEntry.ChangeType.DELETE ? diff.getOldId().name() : diff.getNewId().name();
    }
    /**
     * Строит список {@link SourceFile} на основе патчей, лимитируя общий объем изменений
     *
     * @param repository репозиторий
     * @param diffs  список изменений
     * @param maxSizeToTruncate    максимально допустимый суммарный объем изменений в символах
     * @return список {@link SourceFile}
     */
    private DiffResult buildDiffResult(Log log, Repository repository, List<DiffEntry> diffs, Long maxSizeToTruncate, String fromEncoding, boolean buildDiffs) throws Exception {
        // isTruncated and size span all entries rather than one file, so the character budget is
        // shared by the whole result.
        boolean isTruncated = false;
        long size = 0;
        List<SourceFile> result = new ArrayList<>();
        // One factory serves every entry of this call, configured with the repository, the i18n
        // helper, the per-diff threshold and the source encoding.
        DiffBuilderFactory diffBuilderFactory = new DiffBuilderFactory(repository, i18nHelper, getDiffSizeThreshold(), fromEncoding);
        for (DiffEntry diff : diffs) {
            try {
                final SourceFile sourceFile = new SourceFile();
                sourceFile.setChangeType(diff.getChangeType());
                sourceFile.setNewName(getPath(diff));
                sourceFile.setOldName(diff.getOldPath());
                sourceFile.setBlobId(getBlobId(diff));
                // The parent blob is always the old-side id, whatever the change type.
                sourceFile.setParentBlobId(diff.getOldId().name());
                if (buildDiffs) {
                    final CodeDiffBuilder codeDiffBuilder = diffBuilderFactory.buildCodeDiffBuilder(diff);
                    List<CodeDiff> codeDiffs = codeDiffBuilder.buildDiffs(maxSizeToTruncate);

                    int diffsCountUntilLimit = 0;
                    // Counts how many leading CodeDiffs fit. Each diff's code characters, from
                    // lines still held by their soft references, are added to the running size
                    // before the check, so the diff that crosses the limit counts in size but not
                    // in diffsCountUntilLimit.
                    for (CodeDiff codeDiff : codeDiffs) {
                        for (SoftReference<CodeLine> codeLineRef : codeDiff.getLines()) {
                            final CodeLine codeLine = codeLineRef.get();
                            if (codeLine != null) {
                                size += codeLine.getCode().length();
                            }
                        }
                        if (maxSizeToTruncate != null && size > maxSizeToTruncate) {
                            break;
                        } else {
                            diffsCountUntilLimit++;
                        }
                    }
                    // Worked case with a limit of 100: file A's diffs of 40 and 50 characters
                    // bring size to 90, and A is kept whole. File B's first diff of 30 takes size
                    // to 120, so B has no fitting diff and is dropped; the outer loop then stops,
                    // and the result is truncated with size 120 and only A. Had B's diffs been 5
                    // and then 30 characters, B would be kept with just its first diff.
                    if (maxSizeToTruncate != null && size > maxSizeToTruncate) {
                        isTruncated = true;
                        if (diffsCountUntilLimit > 0) {
                            codeDiffs = codeDiffs.subList(0, diffsCountUntilLimit);
                            sourceFile.setDiffs(codeDiffs);
                            result.add(sourceFile);
                        }
                        // No further entries are examined once the budget is exceeded.
                        break;
                    } else {
                        sourceFile.setDiffs(codeDiffs);
                        result.add(sourceFile);
                    }
                } else {
                    // Without built diffs no size accumulates, so truncation cannot happen.
                    sourceFile.setDiffs(Collections.<CodeDiff>emptyList());
                    result.add(sourceFile);
                }
            } catch (Exception e) {
                if (log == null) {
                    DiffUtils.log.error(e.getMessage(), e);
                } else {
                    log.error(e.getMessage(), e);
                }
            }
        }
        return new DiffResult(isTruncated, size, result);
    }

    /**
     * Возвращает итератор на дерево нового коммита
     */
    private static AbstractTreeIterator getNewTreeIter(Repository repository, String baseCommit) throws Exception {
        // A null revision returns null, so DiffCommand picks the new side itself.
        CanonicalTreeParser newTreeIter = null;
        if (baseCommit == null)
            return newTreeIter;
        try (ObjectReader reader = repository.newObjectReader()) {
            // The ^{tree} suffix makes jgit resolve the revision straight to its tree id.
            ObjectId newId = repository.resolve(baseCommit + "^{tree}");
            newTreeIter = new CanonicalTreeParser();
            newTreeIter.reset(reader, newId);
        }
        return newTreeIter;
    }

    /**
     * Возвращает итератор на дерево старого коммита
     */
    private static AbstractTreeIterator getOldTreeIter(Repository repository, String compareCommit) throws Exception {
        if (compareCommit == null)
            return null;
        // Unlike the new side, a revision that does not resolve is not an error here: it becomes
        // an empty tree.
        ObjectId oldId = repository.resolve(compareCommit + "^{tree}");
        try (ObjectReader reader = repository.newObjectReader()) {
            AbstractTreeIterator oldTreeIter;
            if (oldId == null) {
                oldTreeIter = new EmptyTreeIterator();
            } else {
                oldTreeIter = new CanonicalTreeParser();
                ((CanonicalTreeParser) oldTreeIter).reset(reader, oldId);
            }
            return oldTreeIter;
        }
    }


}
