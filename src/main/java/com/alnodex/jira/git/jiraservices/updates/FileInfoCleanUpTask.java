package com.alnodex.jira.git.jiraservices.updates;

import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.alnodex.jira.git.exceptions.internal.CorruptedIndexException;
import com.alnodex.jira.git.services.indexer.revisions.LuceneIndexAccessor;

import org.apache.lucene.index.IndexReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drops the file info Lucene index if it cannot be opened.
 */
public class FileInfoCleanUpTask implements LifecycleAware {
	private final static Logger log = LoggerFactory.getLogger(FileInfoCleanUpTask.class);
	private final LuceneIndexAccessor luceneIndexAccessor;

	public FileInfoCleanUpTask(LuceneIndexAccessor luceneIndexAccessor) {
		this.luceneIndexAccessor = luceneIndexAccessor;
	}
	
	@Override
	public void onStart() {
		String dirname = "jira-git-files";
		if (!luceneIndexAccessor.indexDirectoryExists(dirname)) {
			return;
		}

		IndexReader reader = null;
		try {
			// Try to open an index
			reader = luceneIndexAccessor.getIndexReader(dirname);

		} catch (CorruptedIndexException ex) {
			// Opening an index does not work, so we remove it.
			log.error("Error opening file info index", ex);
			// The reader is still null on this path, so the finally block has nothing to release.
			luceneIndexAccessor.dropIndex(dirname);

		} finally {
			// Release reader, no matter what is going to happen
			if (reader != null) {
				luceneIndexAccessor.releaseIndexReader(reader);
			}
		}
	}
}
