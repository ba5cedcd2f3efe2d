/*
 * Gives index code Lucene readers, searchers and writers for an index directory path, plus calls
 * to check, locate and drop directories and to close. IndexManagerImpl pairs every getIndexReader
 * with releaseIndexReader in a finally block. The three count methods report on readers and their
 * use.
 */
package com.alnodex.jira.git.services.indexer.revisions;

import com.alnodex.jira.git.exceptions.internal.CorruptedIndexException;

import java.io.File;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.search.IndexSearcher;

public interface LuceneIndexAccessor {

    public IndexReader getIndexReader(String indexDirectory) throws CorruptedIndexException;

    public IndexSearcher createIndexSearcher(IndexReader indexReader);

    /**
     * Every reader IndexManagerImpl gets from getIndexReader comes back here, even when its search
     * throws.
     */
    public void releaseIndexReader(IndexReader indexReader);

    public IndexWriter getIndexWriter(String indexDirectory, boolean create);

    public boolean indexDirectoryExists(String indexDirectory);

    public File getIndexDirectory(String indexDirectory);

    public void dropIndex(String indexDirectory);

    public void close();
    
    public int getIndexReaderCount();

    public int getIndexReaderUsageCount();

    public int getIndexReaderUsageSum();
}
