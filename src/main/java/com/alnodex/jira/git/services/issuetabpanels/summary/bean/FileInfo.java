/*
 * Describes one changed file: its path with derived folder and file name, line counts before and
 * after, added/changed/deleted line totals, the commits bounding the change, repository, comment
 * count and added/deleted/diff flags. setPath fills the derived name fields, and their getters
 * recompute from the path each time. Jackson annotations let the bean be read from JSON carrying
 * extra properties, and equals and hashCode compare every field.
 */
package com.alnodex.jira.git.services.issuetabpanels.summary.bean;

import com.alnodex.common.git.diff.FileNameUtils;
import com.alnodex.common.git.diff.bean.HasLineCounts;

import java.util.Objects;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * ignoreUnknown makes Jackson skip JSON properties with no matching member instead of failing
 * deserialization.
 */
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class FileInfo implements HasLineCounts {
    /**
     * File path
     */
    private String path;

    /**
     * folder and filename are derived from path in setPath and have no setters of their own, so
     * they stay null until a path is set.
     */
    private String folder;

    private String filename;

    /**
     * Number of lines before changes
     */
    private Long beginningLines = 0L;

    /**
     * Number of lines after changes
     */
    private Long endingLines = 0L;

    /**
     * Zero defaults mean an instance built without counts reports 0 lines rather than null.
     */
    private Long linesAdded = 0L;
    private Long linesChanged = 0L;
    private Long linesDeleted = 0L;

    /**
     * Commit references kept as strings, unlike ChangeInterval, which holds RevCommit objects.
     */
    private String firstCommit;
    private String lastCommit;

    private Integer repositoryId;

    /**
     * Left null until set, unlike the zeroed line counts, so readers cannot assume a number here.
     */
    private Integer commentsCount;

    /**
     * Primitive flags default to false.
     */
    private boolean isDeleted;
    private boolean isAdded;

    private boolean isDiffEnabled;

    public String getPath() {
        return path;
    }

    /**
     * Derives filename and folder at once so the stored fields, which equals and hashCode compare,
     * stay in step with the path.
     */
    public void setPath(String path) {
        this.path = path;
        this.filename = FileNameUtils.extractFilename(getPath());
        this.folder = FileNameUtils.extractFolder(getPath());
    }

    public Long getBeginningLines() {
        return beginningLines;
    }

    public void setBeginningLines(Long beginningLines) {
        this.beginningLines = beginningLines;
    }

    @Override
    public Long getLinesAdded() {
        return linesAdded;
    }

    @Override
    public void setLinesAdded(Long linesAdded) {
        this.linesAdded = linesAdded;
    }

    @Override
    public Long getLinesChanged() {
        return linesChanged;
    }

    @Override
    public void setLinesChanged(Long linesChanged) {
        this.linesChanged = linesChanged;
    }

    @Override
    public Long getLinesDeleted() {
        return linesDeleted;
    }

    @Override
    public void setLinesDeleted(Long linesDeleted) {
        this.linesDeleted = linesDeleted;
    }

    public Long getEndingLines() {
        return endingLines;
    }

    public void setEndingLines(Long endingLines) {
        this.endingLines = endingLines;
    }

    public String getFirstCommit() {
        return firstCommit;
    }

    public void setFirstCommit(String firstCommit) {
        this.firstCommit = firstCommit;
    }

    public String getLastCommit() {
        return lastCommit;
    }

    public void setLastCommit(String lastCommit) {
        this.lastCommit = lastCommit;
    }

    public Integer getRepositoryId() {
        return repositoryId;
    }

    public void setRepositoryId(Integer repositoryId) {
        this.repositoryId = repositoryId;
    }

    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setAdded(boolean isAdded) {
        this.isAdded = isAdded;
    }

    public boolean isAdded() {
        return isAdded;
    }

    public boolean isDiffEnabled() {
        return isDiffEnabled;
    }

    public void setDiffEnabled(boolean isDiffEnabled) {
        this.isDiffEnabled = isDiffEnabled;
    }

    /**
     * Recomputes from the current path rather than returning the stored field; after setPath both
     * give the same value.
     */
    public String getFilename() {
        return FileNameUtils.extractFilename(getPath());
    }

    public String getFolder() {
        return FileNameUtils.extractFolder(getPath());
    }

    public Integer getCommentsCount() {
        return commentsCount;
    }

    public void setCommentsCount(Integer commentsCount) {
        this.commentsCount = commentsCount;
    }

    /**
     * Compares all fifteen fields, including the derived folder and filename; boxed fields go
     * through Objects.equals, so two nulls count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FileInfo fileInfo = (FileInfo) o;
        return isDeleted == fileInfo.isDeleted &&
                isAdded == fileInfo.isAdded &&
                isDiffEnabled == fileInfo.isDiffEnabled &&
                Objects.equals(path, fileInfo.path) &&
                Objects.equals(folder, fileInfo.folder) &&
                Objects.equals(filename, fileInfo.filename) &&
                Objects.equals(beginningLines, fileInfo.beginningLines) &&
                Objects.equals(endingLines, fileInfo.endingLines) &&
                Objects.equals(linesAdded, fileInfo.linesAdded) &&
                Objects.equals(linesChanged, fileInfo.linesChanged) &&
                Objects.equals(linesDeleted, fileInfo.linesDeleted) &&
                Objects.equals(firstCommit, fileInfo.firstCommit) &&
                Objects.equals(lastCommit, fileInfo.lastCommit) &&
                Objects.equals(repositoryId, fileInfo.repositoryId) &&
                Objects.equals(commentsCount, fileInfo.commentsCount);
    }

    /**
     * Hashes the same fields equals compares, keeping the two consistent; every field is mutable,
     * so changing one after the object enters a hash-based set or map leaves it under a stale
     * hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(path, folder, filename, beginningLines, endingLines, linesAdded, linesChanged, linesDeleted, firstCommit, lastCommit, repositoryId, commentsCount, isDeleted, isAdded, isDiffEnabled);
    }
}
