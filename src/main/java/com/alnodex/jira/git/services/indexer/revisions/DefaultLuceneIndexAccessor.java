/*
 * Caches Lucene readers and writers per full index path under the plugin index root, and
 * reference-counts readers. getIndexReader opens or refreshes a cached reader and increments its
 * count. Callers must pair it with releaseIndexReader, which decrements the count and closes the
 * reader once it is unused and no longer cached. Reader get and release also check lazily whether
 * indexReaderLifetimeMsec has passed, and if so evict all cached readers; readers still in use
 * close on release. Writers are cached per path, replaced when closed, and refused after close().
 * The readers map's monitor guards reader and usage state, and the writers map's monitor guards
 * writers.
 */
package com.alnodex.jira.git.services.indexer.revisions;

import com.atlassian.core.exception.InfrastructureException;
import com.atlassian.jira.config.util.IndexPathManager;
import com.alnodex.jira.git.exceptions.internal.CorruptedIndexException;
import com.alnodex.jira.git.exceptions.internal.LuceneWriterAlreadyClosedException;
import com.alnodex.jira.git.utils.Clock;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultLuceneIndexAccessor implements LuceneIndexAccessor {

    /**
     * 7,260,000 ms is 121 minutes.
     */
    private final static long INDEX_READER_LIFETIME_MSEC = 7260000L;
    private final static Logger log = LoggerFactory.getLogger(DefaultLuceneIndexAccessor.class);

    /**
     * Keys are full paths from getIndexPath, not the relative names callers pass.
     */
    private final Map<String, IndexReader> readers = new ConcurrentHashMap<>();
    private final Map<String, IndexWriter> writers = new ConcurrentHashMap<>();
    /**
     * Counts outstanding getIndexReader results per reader. closeReader removes the entry, while a
     * release down to 0 leaves it at 0.
     */
    private final Map<IndexReader, Integer> readerUsage = new ConcurrentHashMap<>();

    private final IndexPathManager indexPathManager;
    private final Clock clock;
    private final long indexReaderLifetimeMsec;

    /**
     * Starting at 0 makes the first expiry check pass for any clock reading of at least the
     * lifetime.
     */
    private volatile long lastRecreationTime = 0;
    private volatile boolean hasBeenClosed = false;

    public DefaultLuceneIndexAccessor(IndexPathManager indexPathManager, Clock clock) {
        this(indexPathManager, clock, INDEX_READER_LIFETIME_MSEC);
    }

    @VisibleForTesting
    protected DefaultLuceneIndexAccessor(IndexPathManager indexPathManager, Clock clock, long indexReaderLifetimeMsec) {
        this.indexPathManager = indexPathManager;
        this.clock = clock;
        this.indexReaderLifetimeMsec = indexReaderLifetimeMsec;
    }

    @Override
    public IndexReader getIndexReader(String directory) throws CorruptedIndexException {
        // The expiry check runs before the lookup, so an expired cached reader is not handed out.
        resetIndexReadersEveryNMilliseconds(indexReaderLifetimeMsec);
        directory = getIndexPath(directory);
        synchronized (readers) {
            try {
                IndexReader indexReader = readers.get(directory);
                if (indexReader != null) {
                    // openIfChanged returns null when the index is unchanged, and the cached
                    // reader is then reused. Otherwise the new reader replaces it in the cache,
                    // and the old one closes now only if no caller still holds it.
                    IndexReader newIndexReader = DirectoryReader.openIfChanged((DirectoryReader)indexReader);
                    if (newIndexReader != null) {
                        readers.put(directory, newIndexReader);
                        closeReaderIfUnused(indexReader);
                        indexReader = newIndexReader;
                        return registerUsage(indexReader);
                    }
                } else {
                    // The first request for a path opens a fresh reader.
                    Directory dir = FSDirectory.open(Paths.get(directory));
                    indexReader = DirectoryReader.open(dir);
                    readers.put(directory, indexReader);
                }
                return registerUsage(indexReader);
            } catch (IOException ex) {
                // On an I/O failure the cached reader is evicted, so the next call reopens from
                // disk, and the caller gets a CorruptedIndexException.
                IndexReader cachedReader = readers.remove(directory);
                if (cachedReader != null) {
                    try {
                        closeReaderIfUnused(cachedReader);
                    } catch (InfrastructureException closeEx) {
                        log.warn("Can't close index reader", closeEx);
                    }
                }
                throw new CorruptedIndexException(ex);
            }
        }
    }

    @Override
    public IndexSearcher createIndexSearcher(IndexReader reader) {
        return new IndexSearcher(reader);
    }

    /**
     * Not atomic by itself; callers invoke it while holding the readers lock.
     */
    private IndexReader registerUsage(IndexReader indexReader) {
        Integer count = readerUsage.get(indexReader);
        readerUsage.put(indexReader, count == null ? 1 : count + 1);
        return indexReader;
    }

    @Override
    public void releaseIndexReader(IndexReader indexReader) {
        resetIndexReadersEveryNMilliseconds(indexReaderLifetimeMsec);
        synchronized (readers) {
            Integer count = readerUsage.get(indexReader);
            if (count != null) {
                if (count > 0) {
                    readerUsage.put(indexReader, count - 1);
                    // Closes only when this release takes the count from 1 to 0 and the reader has
                    // left the cache; a cached reader stays open at 0 for reuse. Example: a reader
                    // replaced while two callers hold it goes 2→1 and stays open, then 1→0 and
                    // closes.
                    if (count == 1 && !readers.containsValue(indexReader)) {
                        closeReader(indexReader);
                    }
                } else {
                    // A count of 0 here means more releases than gets for this reader.
                    log.warn("Closing reader. But counter is {} for IndexReader {}", count, indexReader);
                }
            } else {
                // Null means the reader was never registered or has already been closed, since
                // closeReader drops its entry.
                log.warn("Closing reader. But counter is NULL for IndexReader {}", indexReader);
            }
        }
    }

    /**
     * Called after eviction. A reader nobody holds is closed now; a held one is closed later by
     * releaseIndexReader.
     */
    private void closeReaderIfUnused(IndexReader indexReader) {
        Integer count = readerUsage.get(indexReader);
        if (count == null || count <= 0) {
            closeReader(indexReader);
        }
    }

    private void closeReader(IndexReader indexReader) {
        try {
            indexReader.close();
        } catch (IOException e) {
            throw new InfrastructureException(e);
        } finally {
            // The usage entry is dropped even if close fails.
            readerUsage.remove(indexReader);
        }
    }

    @Override
    public IndexWriter getIndexWriter(String directory, boolean createNew) {
        directory = getIndexPath(directory);
        try {
            synchronized (writers) {
                IndexWriter indexWriter = writers.get(directory);
                // A cached writer that is no longer open is discarded and replaced by a new one.
                if (indexWriter != null && !indexWriter.isOpen()) {
                    writers.remove(directory);
                    indexWriter = null;
                }
                if (indexWriter == null) {
                    // Once close() has run, no new writer is opened.
                    if (hasBeenClosed) {
                        log.info("Add-on has been interrupted.");
                        throw new LuceneWriterAlreadyClosedException();
                    }
                    IndexWriterConfig cfg = new IndexWriterConfig(new StandardAnalyzer());
                    // createNew=true overwrites any existing index at the path; false appends, or
                    // creates one if absent.
                    cfg.setOpenMode(createNew ? IndexWriterConfig.OpenMode.CREATE : IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
                    indexWriter = new IndexWriter(FSDirectory.open(Paths.get(directory)), cfg);
                    writers.put(directory, indexWriter);
                }
                return indexWriter;
            }
        } catch (LuceneWriterAlreadyClosedException e) {
            throw e;
        } catch (Exception e) {
            synchronized (writers) {
                // Any other failure evicts the path's writer entry before wrapping the error.
                writers.remove(directory);
            }
            throw new InfrastructureException(e);
        }
    }

    @Override
    public boolean indexDirectoryExists(String directory) {
        try {
            // If the root is unset, getIndexPath returns null, new File(null) throws
            // NullPointerException, and this returns false.
            return new File(getIndexPath(directory)).exists();
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public File getIndexDirectory(String indexPathPart) {
        return new File(getIndexPath(indexPathPart));
    }

    private String getIndexPath(String directory) {
        String indexPath = null;
        final String rootIndexPath = indexPathManager.getPluginIndexRootPath();
        if (rootIndexPath != null) {
            // Example: root "/var/jira/plugins" and "git" give "/var/jira/plugins/git" on a
            // Unix-like system.
            indexPath = rootIndexPath + System.getProperty("file.separator") + directory;
        }
        else {
            log.warn("At the moment the root index path of jira is not set, so we can not form an index path for the git plugin.");
        }
        return indexPath;
    }

    @Override
    public void dropIndex(String indexPathPart) {
        String directory = getIndexPath(indexPathPart);
        File directoryFile = new File(directory);

        if (directoryFile.exists()) {
            log.warn("Cleaning up {}", directory);
            // The reader is evicted and closed only if unused; current holders keep it until they
            // release it.
            synchronized (readers) {
                IndexReader reader = readers.remove(directory);
                if (null != reader) {
                    closeReaderIfUnused(reader);
                }
            }
            synchronized (writers) {
                IndexWriter writer = writers.get(directory);
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (Exception ex) {
                        log.error("Can't close index writer", ex);
                    } finally {
                        writers.remove(directory); // Remove bad writers anyway
                    }
                }
            }
            // deleteQuietly swallows failures, so an undeletable directory is left in place
            // without an error.
            FileUtils.deleteQuietly(directoryFile);
        }
    }

    @Override
    public void close() {
        hasBeenClosed = true;
        // A timeout of 0 satisfies the expiry condition, so every cached reader is evicted.
        resetIndexReadersEveryNMilliseconds(0); // Close all cached instances

        synchronized (writers) {
            for (Map.Entry<String, IndexWriter> it : writers.entrySet()) {
                IndexWriter writer = it.getValue();
                try {
                    writer.close();
                } catch (Throwable e) {
                    log.error("DefaultLuceneIndexAccessor.closeWriters error", e);
                }
            }
            // The map is cleared even when some writers failed to close.
            writers.clear();
        }

        log.warn("Debug info: DefaultLuceneIndexAccessor.close(): readers.size = {} writers.size = {}", readers.size(), writers.size());
    }

    private void resetIndexReadersEveryNMilliseconds(long timeoutInMsecs) {
        // Example: lifetime 7,260,000 and last reset at 1,000,000. At clock 8,260,000 the
        // difference equals the lifetime, so >= triggers the reset.
        if (clock.getCurrentMilliseconds() - lastRecreationTime >= timeoutInMsecs) {
            synchronized (readers) {
                lastRecreationTime = clock.getCurrentMilliseconds();
                Iterator<Map.Entry<String, IndexReader>> i = readers.entrySet().iterator();
                while (i.hasNext()) {
                    IndexReader indexReader = i.next().getValue();
                    // Removing before closing means a reader still in use is seen as uncached on
                    // release, and so gets closed then.
                    i.remove();
                    closeReaderIfUnused(indexReader);
                }
            }
        }
    }

    @Override
    public int getIndexReaderCount() {
        synchronized (readers) {
            return readers.size();
        }
    }

    @Override
    public int getIndexReaderUsageCount() {
        synchronized (readers) {
            return readerUsage.size();
        }
    }

    @Override
    public int getIndexReaderUsageSum() {
        // Total holds not yet released, summed across all readers.
        synchronized (readers) {
            int count = 0;
            for (Integer entry : readerUsage.values()) {
                if (entry != null) count += entry;
            }
            return count;
        }
    }
}
