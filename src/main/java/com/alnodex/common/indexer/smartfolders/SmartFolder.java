/*
 * Wraps a directory File with a flag that controls whether code may create it on disk, and hands
 * out subfolders that remember their parent. Creating a subfolder first tries a single mkdir. If
 * that fails, it asks the parent to build the missing chain, so the root's own creation flag
 * decides whether the top of the chain may be made. The visitor methods receive each File from
 * UuidFolderMonster's callback and pass it on as a subfolder with creation disabled.
 */
package com.alnodex.common.indexer.smartfolders;

import com.alnodex.common.indexer.IndexerException;
import com.alnodex.common.indexer.UuidFolderMonster;
import com.alnodex.common.indexer.fieldtypes.FieldTypeException;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nonnull;

import org.apache.commons.io.FileUtils;

public class SmartFolder {
    @Nonnull
    public final File file;

    /**
     * When false, mkdirs never touches the disk and reports false; visited subfolders always get
     * false here.
     */
    protected final boolean isCreationEnabled;

    public SmartFolder(@Nonnull File file, boolean isCreationEnabled) {
        this.file = file;
        this.isCreationEnabled = isCreationEnabled;
    }

    @Nonnull
    public SmartFolder getSubfolder(boolean isCreationEnabled, String... subPath) {
        return new SmartSubfolder(this, isCreationEnabled, subPath);
    }

    /**
     * Returns File.mkdirs's own result, so a directory that already exists also yields false;
     * mkdirsChild therefore checks exists separately.
     */
    public boolean mkdirs() {
        if (!isCreationEnabled) {
            return false;
        } else {
            return this.file.mkdirs();
        }
    }

    /**
     * Walks up the canonical path of childFile until it equals this folder, where this folder's
     * own mkdirs decides. On the way back down it creates each lower level with one mkdir once its
     * parent was made or already exists. Example: root /data, child /data/a/b: mkdirs on /data
     * (false if present, but exists is true), then mkdir /data/a, then /data/a/b, giving true.
     * Returns false on a canonicalisation IOException or when the last mkdir fails, including when
     * that folder already exists.
     */
    public boolean mkdirsChild(File childFile) {
        File canonFile;
        try {
            canonFile = childFile.getCanonicalFile();
            if (this.file.getCanonicalFile().equals(canonFile)) {
                return mkdirs();
            }
        } catch (IOException e) {
            return false;
        }

        File parentFile = canonFile.getParentFile();
        // A null parentFile means the walk reached the filesystem root without meeting this
        // folder.
        if (parentFile != null && (mkdirsChild(parentFile) || parentFile.exists()) && canonFile.mkdir()) {
            return true;
        } else {
            return false;
        }
    }

    @Nonnull
    public File getFile(String... subPath) {
        return FileUtils.getFile(this.file, subPath);
    }

    public boolean exists() {
        return this.file.exists();
    }

    @Nonnull
    public String getName() {
        return this.file.getName();
    }

    @Override
    public String toString() {
        return this.file.toString();
    }

    public void visitUuidDirectories(UuidSmartFolderVisitor visitor) throws IOException, IndexerException, FieldTypeException {
        // The anonymous callback needs the outer folder to serve as each subfolder's parent.
        final SmartFolder me = this;
        UuidFolderMonster.visitUuidDirectories(this.file, new UuidFolderMonster.UuidFolderVisitor() {
            @Override
            public void onUuidFolder(File uuidFolderFile) throws IOException, IndexerException, FieldTypeException {
                visitor.onUuidFolder(new SmartSubfolder(me, uuidFolderFile));
            }
        });
    }

    public void visitUuidDirectoriesEatExceptionsLimitedError(UuidSmartFolderVisitorEatExceptions visitor) {
        final SmartFolder me = this;
        UuidFolderMonster.visitUuidDirectoriesEatExceptionsLimitedError(this.file, new UuidFolderMonster.UuidFolderVisitorEatExceptions() {
            @Override
            public void onUuidFolder(File uuidFolderFile) throws Exception {
                visitor.onUuidFolder(new SmartSubfolder(me, uuidFolderFile));
            }
        });
    }

    /**
     * Same as the overload above, but passes maxErrors through to UuidFolderMonster.
     */
    public void visitUuidDirectoriesEatExceptionsLimitedError(int maxErrors, UuidSmartFolderVisitorEatExceptions visitor) {
        final SmartFolder me = this;
        UuidFolderMonster.visitUuidDirectoriesEatExceptionsLimitedError(this.file, maxErrors, new UuidFolderMonster.UuidFolderVisitorEatExceptions() {
            @Override
            public void onUuidFolder(File uuidFolderFile) throws Exception {
                visitor.onUuidFolder(new SmartSubfolder(me, uuidFolderFile));
            }
        });
    }

    private static class SmartSubfolder extends SmartFolder {
        @Nonnull
        private final SmartFolder parent;

        private SmartSubfolder(@Nonnull SmartFolder parent, boolean isCreationEnabled, String... subPath) {
            super(parent.getFile(subPath), isCreationEnabled);
            this.parent = parent;
        }

        /**
         * Used for visited folders: creation is disabled, so mkdirs on them always returns false.
         */
        private SmartSubfolder(@Nonnull SmartFolder parent, @Nonnull File file) {
            super(file, false);
            this.parent = parent;
        }

        @Override
        public boolean mkdirs() {
            // An existing folder and a disabled flag both return false without calling mkdir.
            if (this.file.exists() || !this.isCreationEnabled) {
                return false;
            }

            // A single mkdir succeeds when the parent directory already exists; otherwise the
            // parent builds the whole chain down to this file.
            if (this.file.mkdir()) {
                return true;
            } else {
                return this.parent.mkdirsChild(this.file);
            }
        }
    }


    public interface UuidSmartFolderVisitor {
        void onUuidFolder(@Nonnull SmartFolder uuidFolderFile) throws IOException, IndexerException, FieldTypeException;
    }

    public interface UuidSmartFolderVisitorEatExceptions {
        void onUuidFolder(@Nonnull SmartFolder uuidFolderFile) throws Exception;
    }
}
