/*
 * Exposes DiffEntry's protected fields through setters so getDiffEntryList can build merge-commit
 * entries by hand, since DiffEntry.scan only handles two trees. Each setter assigns its field
 * directly, with no checks.
 */
package com.alnodex.common.git.diff;

import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.lib.AbbreviatedObjectId;
import org.eclipse.jgit.lib.FileMode;

/**
 * {@link DiffEntry} with setters, used for commits with more than one parent.
 */
public class MergeDiffEntry extends DiffEntry {
    public void setNewId(AbbreviatedObjectId newId) {
        this.newId = newId;
    }

    public void setOldId(AbbreviatedObjectId oldId) {
        this.oldId = oldId;
    }

    public void setOldMode(FileMode oldMode) {
        this.oldMode = oldMode;
    }

    public void setOldPath(String oldPath) {
        this.oldPath = oldPath;
    }

    public void setNewMode(FileMode newMode) {
        this.newMode = newMode;
    }

    public void setNewPath(String newPath) {
        this.newPath = newPath;
    }

    /**
     * getDiffEntryList sets MODIFY first and may then overwrite it with ADD or DELETE.
     */
    public void setChangeType(DiffEntry.ChangeType changeType) {
        this.changeType = changeType;
    }
}
