package com.alnodex.common.git.blobmanagement;

import com.alnodex.common.git.RepositoryOperation;
import com.alnodex.common.git.Util;
import com.alnodex.common.indexer.disksearch.DiskSearch;
import com.alnodex.common.indexer.disksorter.DiskSorter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.jgit.internal.JGitText;
import org.eclipse.jgit.internal.storage.file.FileRepository;
import org.eclipse.jgit.internal.storage.file.Pack;
import org.eclipse.jgit.internal.storage.file.PackIndex;
import org.eclipse.jgit.internal.storage.pack.PackExt;
import org.eclipse.jgit.internal.storage.pack.PackWriter;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.NullProgressMonitor;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.ProgressMonitor;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.util.FileUtils;
import org.slf4j.Logger;
import org.slf4j.helpers.NOPLogger;

/**
 * Remove binary files from repository
 */
public class BinaryFileManager {

    private static final String EMPTY_CONTENT_SHA1 = "e69de29bb2d1d6434b8b29ae775ad8c2e48c5391";
    private static byte[] EMPTY_BLOB_CONTENT = new byte[]{120, 92, 57, 67, 75, 92, 67, 65,
                                                          92, 67, 57, 79, 82, 48, 96, 92,
                                                          48, 48, 92, 48, 48, 9, 92, 66,
                                                          48, 1, 92, 70, 48};

    /**
     * Passed to DiskSorter as its line and merge-width limits when the removed-objects list is
     * rebuilt.
     */
    private static final int MAX_LINES = 1024;
    private static final int FILES_AT_ONCE = 16;

    private final FileRepository repository;
    private final Logger log;

    private final String progressMonitorStartPhrase;
    private static final String DEFAULT_PM_START_PHRASE = "Removing files";
    private final ProgressMonitor pm;
    /**
     * One monitor per absolute repository path. It is static so that every instance in this JVM
     * working on the same removedObjects.srt shares it.
     */
    private static final ConcurrentMap<String, Object> LOCKS = new ConcurrentHashMap<>();

    /**
     * Sorted list of unique removed blob ids, kept in the repository directory. Its modification
     * time also marks which packs were already processed.
     */
    private static final String REMOVED_OBJECTS_SRT = "removedObjects.srt";
    private final boolean keepOnlySpecified;
    private Pattern binaryFilePattern;
    private String[] binaryMasks;
    
    /**
     * Static, so it applies to every instance. Only when true does removal run under the
     * repository file lock.
     */
    private static boolean isDataCenter = false;

    /**
     * Operation to remove binary files with pattern to identify that certain
     * file is binary
     */
    private final static class RemoveFilesOperation implements RepositoryOperation {

        private BinaryFileManager binaryFileManager;

        public RemoveFilesOperation(BinaryFileManager binaryFileManager) {
            this.binaryFileManager = binaryFileManager;
        }

        @Override
        public void execute() throws IOException {
            binaryFileManager.removeBinaryFiles();
        }

    }

    /**
     * Base class for deferred file operations. This class and its descendants
     * implement deferred file operations, allowing several file operations
     * to be postponed until repository is in consistent state. Type of operation
     * is defined by descendants. Descendants may implement different types of
     * operations by overriding method 'order', which defines order, in which
     * certain type of operations are to be performed. Operation with smaller
     * value of 'order()' will be performed before any operation with greater
     * value of 'order()'.
     */
    private static abstract class FileOp implements Comparable<FileOp> {

        /**
         * Performs operation on files
         *
         * @throws IOException
         */
        abstract public void perform() throws IOException;

        /**
         * Defines order (with higher precedence) in which operations of this
         * type must be performed. Operations with great value order must be
         * performed after operations with small one.
         *
         * @return Operation order
         */
        abstract public byte order();

        /**
         * Compares operations due to operation type
         *
         * @param o Operation
         * @return Difference between current operation 'order' and operation 'o'
         * 'order'.
         */
        @Override
        public int compareTo(FileOp o) {
            // Order values are only 0, 1 and 2, so the subtraction cannot overflow.
            return order() - o.order();
        }

    }

    /**
     * File operation for renaming source file into destination file
     */
    private static class RenameFileOp extends FileOp {

        private final File src;
        private final File dst;

        public RenameFileOp(File src, File dst) {
            this.src = src;
            this.dst = dst;
        }

        @Override
        public void perform() throws IOException {
            FileUtils.rename(src, dst, StandardCopyOption.ATOMIC_MOVE);
        }

        @Override
        public byte order() {
            // Renames run first, so the new pack files have their final names before the old ones
            // are deleted.
            return 0;
        }

    }

    /**
     * File operation for deleting file
     */
    private static class DeleteFileOp extends FileOp {

        private final File file;

        public DeleteFileOp(File file) {
            this.file = file;
        }

        @Override
        public void perform() {
            // The result of delete() is ignored, so a file that is already gone raises no error.
            file.delete();
        }

        @Override
        public byte order() {
            return 1;
        }

    }

    /**
     * File operation for associating certain pack file with current repository
     * database instance
     */
    private static class OpenPackFileOp extends FileOp {

        private final FileRepository repository;
        private final File file;

        public OpenPackFileOp(FileRepository repository, File file) {
            this.repository = repository;
            this.file = file;
        }

        @Override
        public void perform() throws IOException {
            // Runs last, so the pack is opened only after its files are renamed and the old pack
            // is deleted.
            repository.getObjectDatabase().openPack(file);
        }

        @Override
        public byte order() {
            return 2;
        }

    }

    /**
     * Create new instance of BinaryFileManager
     *
     * @param repository Working repository
     * @param log Logger for used to write log events
     * @param pm ProgressMonitor for tracking progress of filesystem operations
     * @param progressMonitorStartPhrase Phrase used to show upon start of
     * binary files removal. Default is 'Removing files'
     * @param binaryMasks Mask or array of masks used to bind on binary files
     * names
     * @param keepOnlySpecified Specifies, whether listed binary files masks
     * describe binary files that are to be kept or to be removed
     * @throws IllegalArgumentException If repository is not a file repository
     */
    public BinaryFileManager(Repository repository, Logger log, ProgressMonitor pm, String progressMonitorStartPhrase, String[] binaryMasks, boolean keepOnlySpecified)
            throws IllegalArgumentException {
        this(repository, log, pm, progressMonitorStartPhrase, keepOnlySpecified);
        // Only masks are set here, so binaryFilePattern stays null.
        this.binaryMasks = binaryMasks;
    }

    /**
     * Create new instance of BinaryFileManager
     *
     * @param repository Working repository
     * @param log Logger for used to write log events
     * @param pm ProgressMonitor for tracking progress of filesystem operations
     * @param progressMonitorStartPhrase Phrase used to show upon start of
     * binary files removal. Default is 'Removing files'
     * @param fileRegex Regular expression used to bind on binary files names
     * @param keepOnlySpecified Specifies, whether listed binary files masks
     * describe binary files that are to be kept or to be removed
     * @throws IllegalArgumentException If repository is not a file repository
     */
    public BinaryFileManager(Repository repository, Logger log, ProgressMonitor pm, final String progressMonitorStartPhrase, String fileRegex, boolean keepOnlySpecified)
            throws IllegalArgumentException {
        this(repository, log, pm, progressMonitorStartPhrase, keepOnlySpecified);
        // matches() requires the whole entry name to match, ignoring case.
        binaryFilePattern = Pattern.compile(fileRegex, Pattern.CASE_INSENSITIVE);
    }

    /**
     * Create new instance of BinaryFileManager
     *
     * @param repository Working repository
     * @param log Logger for used to write log events
     * @param pm ProgressMonitor for tracking progress of filesystem operations
     * @param progressMonitorStartPhrase Phrase used to show upon start of
     * binary files removal. Default is 'Removing files'
     * @param fileRegex Pattern with regular expression used to bind on binary
     * files names
     * @param keepOnlySpecified Specifies, whether listed binary files masks
     * describe binary files that are to be kept or to be removed
     * @throws IllegalArgumentException If repository is not a file repository
     */
    public BinaryFileManager(Repository repository, Logger log, ProgressMonitor pm, String progressMonitorStartPhrase, Pattern fileRegex, boolean keepOnlySpecified)
            throws IllegalArgumentException {
        this(repository, log, pm, progressMonitorStartPhrase, keepOnlySpecified);
        binaryFilePattern = fileRegex;
    }

    /**
     * Create new instance of BinaryFileManager
     *
     * @param repository Working repository
     * @param log Logger for used to write log events
     * @param pm ProgressMonitor for tracking progress of filesystem operations
     * @param progressMonitorStartPhrase Phrase used to show upon start of
     * binary files removal. Default is 'Removing files'
     * @param keepOnlySpecified Specifies, whether listed binary files masks
     * describe binary files that are to be kept or to be removed
     * @throws IllegalArgumentException If repository is not a file repository
     */
    BinaryFileManager(Repository repository, Logger log, ProgressMonitor pm, String progressMonitorStartPhrase, boolean keepOnlySpecified)
            throws IllegalArgumentException {
        // Pack files are read and replaced directly on disk, which needs a FileRepository.
        if (repository instanceof FileRepository) {
            this.repository = (FileRepository) repository;
            // Null logger, monitor and phrase fall back to no-op or default values.
            this.log = (log == null) ? NOPLogger.NOP_LOGGER : log;
            this.pm = (pm == null) ? NullProgressMonitor.INSTANCE : pm;
            this.keepOnlySpecified = keepOnlySpecified;
            this.progressMonitorStartPhrase = (progressMonitorStartPhrase == null) ? DEFAULT_PM_START_PHRASE : progressMonitorStartPhrase;
        } else {
            throw new IllegalArgumentException("Only FileRepository type supported for 'repository' arg");
        }
    }

    /**
     * Later lock lookups create fresh monitors.
     */
    public static void clearLocks() {
        LOCKS.clear();
    }

    /**
     * Remove binary files as defined by patterns, initially specified
     *
     * @return true - if operation was completed successfully, false - otherwise
     * @throws InterruptedException
     * @throws java.io.IOException
     */
    public boolean tryRemoveBinaryFiles() throws InterruptedException, IOException {
        return tryRemoveBinaryFiles(3);
    }

    /**
     * Remove binary files as defined by patterns, initially specified
     *
     * @param attempts - number of attempts to acquire the repository lock
     * @return true - if operation was completed successfully, false - otherwise
     * @throws InterruptedException
     * @throws java.io.IOException
     */
    public boolean tryRemoveBinaryFiles(int attempts) throws InterruptedException, IOException {
        final RemoveFilesOperation operation = new RemoveFilesOperation(this);
        if (isDataCenter) {
            // May return false if the lock cannot be taken within the attempts. The
            // non-Data-Center path returns true or throws.
            return Util.lockFileWithRetryStrategy(repository.getDirectory(), operation, log, attempts);
        } else {
            this.removeBinaryFiles();
            return true;
        }
    }

    /**
     * Remove binary files as defined by patterns, initially specified
     *
     * @throws IOException
     */
    public void removeBinaryFiles() throws IOException {
        try {
            pm.beginTask(progressMonitorStartPhrase, 0);
            // Copied so the filtering below does not change the object database's own pack list.
            Collection<Pack> packFilesToUpdate = new ArrayList<>(repository.getObjectDatabase().getPacks());
            Collection<String> removedObjects = new ArrayList<>();
            //Very big assumption is there all the objects in pack are older than latest mod date in repo
            long modifiedDate = getLastModifiedDate(repository.getDirectory());
            // -1 means no removal has been recorded yet, so every pack is scanned. Otherwise packs
            // older than the list are skipped. Example: list written at t=1000; a pack at t=900 is
            // skipped and a pack at t=1100 is scanned.
            if(modifiedDate > 0){
                final Iterator<Pack> packFileIterator = packFilesToUpdate.iterator();
                while(packFileIterator.hasNext()){
                    final Pack packFile = packFileIterator.next();
                    if(packFile.getPackFile().lastModified() < modifiedDate){
                        packFileIterator.remove();
                    }
                }
            }
            List<FileOp> fileOperations = purgePackFiles(removedObjects, packFilesToUpdate);
            // Removed ids are recorded before any pack file is renamed or deleted.
            updateRemovedObjects(repository.getDirectory(), removedObjects);

            for (FileOp fileOp : fileOperations) {
                fileOp.perform();
            }
        } finally {
            pm.endTask();
        }
    }
    
    /**
     * Set this flag to true if the current environment is a Data Center setup
     * @param isDataCenter whether the current environment is a Data Center setup
     */
    public static void setIsDataCenter(boolean isDataCenter){
        BinaryFileManager.isDataCenter = isDataCenter;
    }
    
    private static long getLastModifiedDate(File repoFolder){
        File removedObjectsFile = new File(repoFolder, REMOVED_OBJECTS_SRT);
        if(!removedObjectsFile.exists()){
            // -1 stays below any real pack timestamp, so no pack is filtered out.
            return -1;
        }
        return removedObjectsFile.lastModified();
    }

    /**
     * Returns a File pointing to the empty blob - creates the file if
     * necessary.
     *
     * @param baseDir Directory in which the empty blob file is kept, without
     * a trailing file separator.
     * @return The File, the file with the path
     * $(baseDir)/e69de29bb2d1d6434b8b29ae775ad8c2e48c5391.
     */
    static File getOrCreateEmptyBlobFile(String baseDir) throws IOException {
        File baseFolder = new File(baseDir);
        // e69de is sha1 of empty blob object
        File emptyBlobFile = new File(baseFolder, EMPTY_CONTENT_SHA1);
        if (emptyBlobFile.exists()) {
            return emptyBlobFile;
        }
        // Written under a temporary name and then renamed, so readers never see a half-written
        // blob file.
        File tempFile = new File(baseFolder, UUID.randomUUID().toString()); // We'll randomize the temp file's name, in case there is another app/thread writing these files.
        try (Writer emptyBlobWriter = new FileWriter(tempFile);) {
            IOUtils.write(EMPTY_BLOB_CONTENT, emptyBlobWriter);
        } catch (IOException e) {
            tempFile.delete();
            throw e;
        }
        // A failed rename may mean another writer created the file first. In that case its file is
        // used and the temporary copy is dropped.
        if (tempFile.renameTo(emptyBlobFile)) {
            return emptyBlobFile;
        } else {
            tempFile.delete();
            if (emptyBlobFile.exists()) {
                return emptyBlobFile;
            } else {
                throw new IOException("Could not rename " + tempFile.toString() + " to " + emptyBlobFile.toString());
            }
        }
    }

    /**
     * Verifies if object file was removed. This method is provided to perform
     * validation of objects consistency, using the fact that presence of some
     * objects depends on priorly performed operations.
     *
     * @param file Object file to check for removal (path/filename.ext)
     * @return true - if certain object was removed, false - if not
     */
    static boolean objectIsRemoved(File file) {
        // Expects a loose object path <repo>/objects/xx/rest. Three parents up is the repository
        // directory holding removedObjects.srt.
        File repoFolder = file.getParentFile().getParentFile().getParentFile();
        File removedObjectsFile = new File(repoFolder, REMOVED_OBJECTS_SRT);
        if (!removedObjectsFile.exists()) {
            return false;
        }
        LOCKS.putIfAbsent(repoFolder.getAbsolutePath(), new Object());
        final Object lock = LOCKS.get(repoFolder.getAbsolutePath());
        synchronized (lock) {
            // Fan-out directory name plus file name gives the full hex id, in the same form as the
            // ids written by updateRemovedObjects. Example: objects/ab/cdef… becomes "abcdef…".
            final String objFilePath = new StringBuilder(file.getParentFile().getName()).append(file.getName()).toString();
            try {
                // The binary search is valid only because the file is sorted with the same
                // String.compareTo order DiskSorter uses.
                return DiskSearch.hasMatchingLines(removedObjectsFile, new DiskSearch.Comparator() {
                    @Override
                    public int compare(String line) {
                        return line.compareTo(objFilePath);
                    }
                });
            } catch (IOException ex) {
                // An unreadable list is treated as "not removed".
                return false;
            }
        }
    }

    private static void updateRemovedObjects(File repoFolder, Collection<String> removedObjectsList) throws IOException {
        File removedObjectsFile = new File(repoFolder, REMOVED_OBJECTS_SRT);
        LOCKS.putIfAbsent(repoFolder.getAbsolutePath(), new Object());
        final Object lock = LOCKS.get(repoFolder.getAbsolutePath());
        synchronized (lock) {
            // An empty list leaves the file untouched, so its timestamp, which is the pack cutoff,
            // does not move.
            if (removedObjectsList.size() > 0) {
                try (DiskSorter diskSorter = new DiskSorter(removedObjectsFile, new Comparator<String>() {
                    @Override
                    public int compare(String o1, String o2) {
                        return o1.compareTo(o2);
                    }
                }, DiskSorter.SortStyle.uniqueLines, MAX_LINES, FILES_AT_ONCE)) {

                    if (removedObjectsFile.exists()) {
                        // The existing list is fed back in, so old and new ids are merged.
                        // uniqueLines drops ids reported more than once.
                        diskSorter.addFile(removedObjectsFile);
                    }
                    for (String removedObject : removedObjectsList) {
                        diskSorter.addLine(removedObject);
                    }
                    diskSorter.done();
                }
            }
        }
    }

    private List<FileOp> purgePackFiles(
            Collection<String> removedObjects,
            Collection<Pack> packFilesToUpdate) {
        List<FileOp> fileOperations = new LinkedList<>();
        boolean wasUpdated = false;
        for (Pack pack : packFilesToUpdate) {
            // Keyed by pack offset, so objects are visited and re-added in on-disk order.
            Map<Long, ObjectId> sortedEntryList = new TreeMap<>();
            for (PackIndex.MutableEntry entry : pack) {
                sortedEntryList.put(entry.getOffset(), entry.toObjectId());
            }
            boolean isModified = false;
            Set<ObjectId> excludeBlobs = new HashSet<>();
            List<String> packRemoved = new ArrayList<>();
            try (
                    ObjectReader reader = repository.newObjectReader();
                    PackWriter pw = new PackWriter(repository, reader)) {
                // Offset deltas are used, commit deltas are not reused, and no bitmap is written
                // for the rewritten pack.
                pw.setDeltaBaseAsOffset(true);
                pw.setReuseDeltaCommits(false);
                pw.setUseBitmaps(false);
                for (Map.Entry<Long, ObjectId> entry : sortedEntryList.entrySet()) {
                    try (RevWalk revWalk = new RevWalk(reader)) {
                        RevObject revObject = revWalk.parseAny(entry.getValue());
                        // A blob is dropped only if a tree already visited in this pack named it.
                        // excludeBlobs starts empty for each pack.
                        if (revObject.getType() == Constants.OBJ_TREE) {
                            CanonicalTreeParser treeParser = new CanonicalTreeParser(null, reader, revObject);
                            while (!treeParser.eof()) {
                                // Regular and executable files qualify. Symlinks and submodule
                                // entries never do.
                                if (isFile(treeParser.getEntryFileMode())
                                        && shouldBeRemoved(treeParser.getEntryPathString())) {
                                    ObjectId entryObjectId = treeParser.getEntryObjectId();
                                    // Progress and the log line count each blob once per pack.
                                    // removedObjects still gets every occurrence, and duplicates
                                    // are collapsed when the list is sorted.
                                    if (excludeBlobs.add(entryObjectId)) {
                                        pm.update(1);
                                        log.debug("Removing file '{}' with ID = {}", treeParser.getEntryPathString(), treeParser.getEntryObjectId());
                                    }
                                    // The path tested is the entry name within this one tree, not
                                    // its full path from the root.
                                    packRemoved.add(entryObjectId.getName());
                                }
                                treeParser.next();
                            }
                        }
                        if (revObject.getType() == Constants.OBJ_BLOB
                                && excludeBlobs.contains(revObject.getId())) {
                            isModified = true;
                            wasUpdated = true;
                        } else {
                            // Trees are still written unchanged, so they keep naming the dropped
                            // blob ids.
                            pw.addObject(revObject);
                        }
                    }
                }
                // A pack with nothing excluded is left as it is.
                if (isModified) {
                    writePack(pack, pw, fileOperations);
                }
                removedObjects.addAll(packRemoved);
            } catch (Throwable e) {
                log.error("Pack file {} processing failed: {}", 
                        new Object[] { pack.getPackName(), e.getMessage(), e }
                );
            }
        }
        if (wasUpdated) {
            // Closes the object database so open pack handles are released before the files are
            // renamed and deleted.
            repository.getObjectDatabase().close();
        }
        // Collections.sort is stable, so within each kind the queued order is kept: renames, then
        // deletes, then the open.
        Collections.sort(fileOperations);
        return fileOperations;
    }

    private void writePack(Pack oldPack, final PackWriter pw, List<FileOp> fileOperations) throws IOException {
        Stack<Pair<PackExt, File>> tmpExts = new Stack<>();
        File packdir = new File(repository.getObjectsDirectory(), "pack");
        // Created in the pack directory itself, so the later atomic rename stays on one
        // filesystem.
        File tmpPack = File.createTempFile("rbin_", ".pack_tmp", packdir);

        // Example: "rbin_123.pack_tmp" gives base "rbin_123" and index "rbin_123.idx_tmp".
        final String tmpBase = tmpPack.getName().substring(0, tmpPack.getName().lastIndexOf('.'));
        File tmpIdx = new File(packdir, tmpBase + ".idx_tmp");
        tmpExts.push(new ImmutablePair<>(PackExt.INDEX, tmpIdx));
        boolean idxCreated = false;
        try {
            // createNewFile reserves the index name and fails if it already exists.
            idxCreated = tmpIdx.createNewFile();
            if (!idxCreated) {
                throw new IOException(MessageFormat.format(JGitText.get().cannotCreateIndexfile, tmpIdx.getPath()));
            }
            writeStream(tmpPack, new StreamWriter() {
                @Override
                public void write(OutputStream stream) throws IOException {
                    pw.writePack(null, null, stream);
                }
            });
            // PackWriter can write the index only after writePack has run, so this order is fixed.
            writeStream(tmpIdx, new StreamWriter() {
                @Override
                public void write(OutputStream stream) throws IOException {
                    pw.writeIndex(stream);
                }
            });
        } catch (Throwable e) {
            tmpPack.delete();
            if (idxCreated) {
                tmpIdx.delete();
            }
            throw e;
        }
        tmpExts.push(new ImmutablePair<>(PackExt.PACK, tmpPack));

        // The new pack is named pack-<id> from the written objects, not from the old pack's name.
        String id = pw.computeName().getName();
        // Queue up move ops (rename)
        for (ListIterator<Pair<PackExt, File>> iterator = tmpExts.listIterator(tmpExts.size()); iterator.hasPrevious();) {
            Pair<PackExt, File> tmpEntry = iterator.previous();
            File tmpExt = tmpEntry.getValue();
            // Made read-only before the rename, the same as other pack files.
            tmpExt.setReadOnly();
            File realExt = nameFor(id, "." + tmpEntry.getKey().getExtension());
            fileOperations.add(new RenameFileOp(tmpExt, realExt));
        }
        // The old pack is closed before its files are queued for deletion.
        oldPack.close();
        String oldId = oldPack.getPackName();
        // Queue up delete ops
        for (Pair<PackExt, File> tmpEntry : tmpExts) {
            // Deletes the old pack's files with the same extensions as the new ones.
            File realExt = nameFor(oldId, "." + tmpEntry.getKey().getExtension());
            fileOperations.add(new DeleteFileOp(realExt));
        }
        // Open new pack
        fileOperations.add(new OpenPackFileOp(repository, nameFor(id, ".pack")));
    }

    private boolean isFile(FileMode fileMode) {
        if (fileMode.getObjectType() == Constants.OBJ_BLOB
                && (fileMode.getBits() & FileMode.TYPE_MASK) == FileMode.TYPE_FILE) {
            return true;
        }
        return false;
    }

    /**
     * A pattern result, when set, replaces the mask result. keepOnlySpecified inverts the outcome.
     * With neither set, every file is removed when keepOnlySpecified is true and none otherwise.
     */
    private boolean shouldBeRemoved(String entryPathString) {
        boolean match = false;
        if (binaryMasks != null) {
            for (String wildcard : binaryMasks) {
                if (FilenameUtils.wildcardMatch(entryPathString, wildcard, IOCase.INSENSITIVE)) {
                    match =  true;
                    break;
                }
            }
        }
        if (binaryFilePattern != null) {
            match = binaryFilePattern.matcher(entryPathString).matches();
        }
        if (!keepOnlySpecified && match) {
            return true;
        }
        if (keepOnlySpecified && !match) {
            return true;
        }
        return false;
    }

    private File nameFor(String name, String ext) {
        File packDir = new File(repository.getObjectsDirectory(), "pack");
        // Example: name "abc" and ext ".idx" give pack/pack-abc.idx.
        return new File(packDir, "pack-" + name + ext);
    }

    private void writeStream(File file, StreamWriter writer)
            throws IOException {
        try (FileOutputStream fos = new FileOutputStream(file)) {
            FileChannel channel = fos.getChannel();
            OutputStream channelStream = Channels.newOutputStream(channel);
            try {
                writer.write(channelStream);
            } finally {
                // force(true) flushes data and metadata to disk before the file is renamed into
                // place.
                channel.force(true);
                channelStream.close();
            }
        }
    }

    /**
     * Lets writeStream wrap different PackWriter outputs with the same durable-write steps.
     */
    private static interface StreamWriter
    {
        public void write(final OutputStream stream) throws IOException;
    }

}
