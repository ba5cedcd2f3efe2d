/*
 * Wraps common JGit operations: tuning the process-wide pack file cache, reading a size-capped
 * commit message, trimming a ".git" suffix, and resolving revision strings to commits or tags.
 * Every method is static and keeps no state of its own. The caller supplies the Repository and
 * RevWalk, so the caller owns the walk's lifetime. The try* variants turn unresolvable revisions
 * into null, while the parse* variants let JGit exceptions propagate.
 */
package com.alnodex.jira.git.utils;

import com.alnodex.jira.git.services.tags.AnnotatedGitTag;
import com.alnodex.jira.git.services.tags.GitTag;
import com.alnodex.jira.git.services.tags.UnannotatedGitTag;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Date;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.WindowCacheConfig;
import org.eclipse.jgit.util.RawParseUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides methods to ease work with JGit
 */
public class JGitUtils {

    public static final String REPOSITORY_NAME_POSTFIX = ".git";

    private static final Logger log = LoggerFactory.getLogger(JGitUtils.class);

    /**
     * Installs a JGit window cache configuration with the given limit of open pack files
     */
    public static void setupJGitWindowCache(int maxOpenPackFiles) {
        // install() replaces JGit's global window cache settings, so the limit applies to every
        // repository opened in this JVM afterwards.
        final WindowCacheConfig winConfig = new WindowCacheConfig();
        winConfig.setPackedGitOpenFiles(maxOpenPackFiles);
        winConfig.install();
    }

    /**
     * Returns the limited length string with commit message
     * @param sourceCommit commit ref
     * @return the limited length string with commit message
     */
    public static String getLimitedMessage(final RevCommit sourceCommit) {
        final byte[] raw = sourceCommit.getRawBuffer();
        // commitMessage gives the byte offset where the message starts after the headers, or a
        // negative value when there is none; the return below maps that case to an empty string.
        final int messageOffset = RawParseUtils.commitMessage(raw, 0);
        Charset commitEncoding = Charset.defaultCharset();
        try {
            // Stays the platform default when the commit declares an encoding that cannot be
            // resolved.
            commitEncoding = sourceCommit.getEncoding();
        } catch (Exception ex) {
            // some commits may have an unknown encoding type that will trigger an exception
            log.warn("Unknown encoding was detected in a commit message.", ex);
        }
        // Decodes at most 16000 bytes from the message start; e.g. offset 200 in a 50000-byte
        // buffer decodes bytes 200 to 16199, while a 300-byte buffer stops at its end.
        return messageOffset < 0 ? "" : RawParseUtils.decode(commitEncoding, raw, messageOffset,
                Math.min(raw.length, messageOffset + 16000));
    }

    public static String cutGitSuffix(final String url) {
        // Null passes through, and only a trailing ".git" is removed: "team/repo.git" becomes
        // "team/repo", and "team/repo" is returned unchanged.
        return url == null ? null : (url.endsWith(REPOSITORY_NAME_POSTFIX) ?
                url.substring(0, url.length() - REPOSITORY_NAME_POSTFIX.length()) :
                url);
    }

    public static boolean isMergedInto(RevWalk walk, RevCommit child, RevCommit ancestor) throws IOException {
        // A null commit on either side yields false without touching the walk; otherwise JGit
        // decides whether the first commit is reachable from the second.
        return child != null && ancestor != null && walk.isMergedInto(child, ancestor);
    }

    @Nullable
    public static RevCommit tryParseCommit(@Nonnull Repository repository, @Nonnull RevWalk walk,
                                           @Nonnull String revId) throws IOException {
        // A revision that does not resolve, or resolves to a non-commit object, becomes null; a
        // missing object and other IO errors still propagate.
        try {
            if (repository.resolve(revId) == null) {
                return null;
            }
            return parseCommit(repository, walk, revId);
        } catch (IncorrectObjectTypeException ignored) {
            return null;
        }
    }

    @Nonnull
    public static RevCommit parseCommit(@Nonnull Repository repository, @Nonnull RevWalk walk,
                                        @Nonnull String revId) throws IOException {
        // Expects revId to resolve; tryParseCommit checks resolution first and returns null
        // instead.
        return walk.parseCommit(repository.resolve(revId));
    }

    @Nullable
    public static GitTag tryParseTag(@Nonnull Repository repository, @Nonnull RevWalk walk,
                                     @Nonnull String tagName, @Nonnull String revId) throws IOException {
        try {
            // Same pre-check as tryParseCommit, but a missing object also maps to null here.
            if (repository.resolve(revId) == null) {
                return null;
            }
            return parseTag(repository, walk, tagName, revId);
        } catch (IncorrectObjectTypeException | MissingObjectException ignored) {
            return null;
        }
    }

    @Nonnull
    public static GitTag parseTag(@Nonnull Repository repository, @Nonnull RevWalk walk,
                                  @Nonnull String tagName, @Nonnull String revId) throws IOException {
        final ObjectId rev = repository.resolve(revId);
        // parseCommit peels an annotated tag to the commit it points at, so commit is the tagged
        // commit in both cases.
        final RevCommit commit = walk.parseCommit(rev);
        try {
           // For a lightweight tag, rev is the commit itself, so parseTag throws
           // IncorrectObjectTypeException and the unannotated form below is built.
           return new AnnotatedGitTag(tagName, walk.parseTag(rev), commit);
        } catch (IncorrectObjectTypeException e) {
            // ignore
        }
        return new UnannotatedGitTag(tagName, commit);
    }

    public static int dateToUnixtime(@Nonnull Date date) {
        // Converts milliseconds to whole seconds, truncated toward zero and narrowed to int; e.g.
        // 1500 ms becomes 1.
        return (int)(date.getTime() / 1000);
    }

}
