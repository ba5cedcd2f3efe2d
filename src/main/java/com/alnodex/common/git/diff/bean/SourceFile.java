/*
 * Describes one changed file in a diff: its old and new names, its change type, a binary flag, its
 * hunks as CodeDiff objects and its blob ids. Most derived values start from getPath, which picks
 * the name that still exists after the change. The filename, folder, extension, media-type checks
 * and display language all come from that path. The truncation check and the count totals walk the
 * diffs list, which has to be set first.
 */
package com.alnodex.common.git.diff.bean;

import com.alnodex.common.git.diff.FileNameUtils;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.jgit.diff.DiffEntry;

public class SourceFile
{
    private String oldName;
    private String newName;
    private DiffEntry.ChangeType changeType;
    private boolean binary = false;
    private List<CodeDiff> diffs;
    private String blobId;
    private String parentBlobId;
    
    /**
     * Case-insensitive set, so "MP4" and "mp4" both match.
     */
    private static final Set<String> VIDEO_FORMATS = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER)
    {
        {
            addAll(Arrays.asList("mp4", "ogg", "webm"));
        }
    };

    private static final Set<String> IMAGE_FORMATS = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER)
    {
        {
            addAll(Arrays.asList("png", "gif", "jpg", "jpeg"));
        }
    };

    /**
     * Maps lower-case file extensions to language identifiers. Several extensions can share one
     * identifier, as the PHP and markup groups do.
     */
    private static final Map<String, String> EXTENSIONS_LANGUAGES_MAP = new ImmutableMap.Builder<String, String>().
        put("css", "css").
        put("js", "javascript").
        put("cpp", "cpp").
        put("cs", "csharp").
        put("sh", "bash").
        put("java", "java").
        put("sql", "sql").
        put("py", "python").
        put("rb", "ruby").
        put("php", "php").
        put("phtml", "php").
        put("php3", "php").
        put("php4", "php").
        put("php5", "php").
        put("phps", "php").
        put("html", "markup").
        put("htm", "markup").
        put("xhtml", "markup").
        put("xml", "markup").
        put("c", "clike").
        put("h", "clike").
        put("m", "clike").
        put("mm", "clike").
        put("pl", "clike").
        put("pm", "clike").
        build();

    public String getOldName()
    {
        return oldName;
    }

    public void setOldName(String oldName)
    {
        this.oldName = oldName;
    }

    public String getNewName()
    {
        return newName;
    }

    public void setNewName(String newName)
    {
        this.newName = newName;
    }

    public List<CodeDiff> getDiffs()
    {
        return diffs;
    }

    public void setDiffs(List<CodeDiff> diffs)
    {
        this.diffs = diffs;
    }

    /**
     * "/dev/null" as the new name marks a deleted file, so the old name is used instead. For
     * example, old "src/a.txt" with new "/dev/null" gives "src/a.txt".
     */
    public String getPath()
    {
        return newName.equals("/dev/null")
                ? oldName
                : newName;
    }
    
    public String getFilename()
    {
        return FileNameUtils.extractFilename(getPath());
    }
    
    /**
     * Lower-cased extension of the path, or an empty string when there is none. For example,
     * "img/Logo.PNG" gives "png".
     */
    public String getExtension()
    {
        return FilenameUtils.getExtension(getPath()).toLowerCase();
    }
    
    public String getFolder()
    {
        return FileNameUtils.extractFolder(getPath());
    }

    public DiffEntry.ChangeType getChangeType()
    {
        return changeType;
    }

    public void setChangeType(DiffEntry.ChangeType changeType)
    {
        this.changeType = changeType;
    }

    public boolean isBinary()
    {
        return binary;
    }

    public void setBinary(boolean binary)
    {
        this.binary = binary;
    }
    
    public boolean isVideo()
    {
        return VIDEO_FORMATS.contains(getExtension());
    }
    
    public boolean isImage()
    {
        return IMAGE_FORMATS.contains(getExtension());
    }
    
    /**
     * True as soon as any hunk is truncated. A null or empty hunk list gives false.
     */
    public boolean isTruncated()
    {
        
        if (diffs != null && diffs.size() > 0)
        {
            for (CodeDiff codeDiff : diffs)
            {
                if (codeDiff.isTruncated())
                {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Sums the counts of every hunk, truncated or not. For example, hunks with 10 and 4 added
     * lines give 14 added. Unlike isTruncated, this needs diffs to be non-null.
     */
    public HasLineCounts getLinesCountOfTruncated()
    {
        HasLineCounts res = new SimpleLineCounts();
        for (CodeDiff codeDiff : diffs)
        {
            res.setLinesAdded(res.getLinesAdded() + codeDiff.getLinesAdded());
            res.setLinesDeleted(res.getLinesDeleted() + codeDiff.getLinesDeleted());
            res.setLinesChanged(res.getLinesChanged() + codeDiff.getLinesChanged());
        }
        
        return res;
    }

    /**
     * Returns null for an extension that is not mapped. For example, "Main.java" gives "java" and
     * "notes.txt" gives null.
     */
    public String getContentLanguage()
    {
        return EXTENSIONS_LANGUAGES_MAP.get(getExtension());
    }

    public String getBlobId() {
        return blobId;
    }

    public void setBlobId(String blobId) {
        this.blobId = blobId;
    }

    public String getParentBlobId() {
        return parentBlobId;
    }

    public void setParentBlobId(String parentBlobId) {
        this.parentBlobId = parentBlobId;
    }
    
}
