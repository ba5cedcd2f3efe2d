/*
 * Wraps an IndexWriter so that adding and deleting documents throw unchecked exceptions. Each
 * IOException is rethrown as a RuntimeException that keeps it as the cause, so call sites such as
 * lambdas need no checked exception handling.
 */
package com.alnodex.jira.git.utils.lucene;

import java.io.IOException;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.search.Query;

public class IndexWriterWrapper
{
    private final IndexWriter writer;

    public IndexWriterWrapper(IndexWriter writer) {
        this.writer = writer;
    }

    public long deleteDocuments(final Query... queries) {
        try {
            // Returns the writer's sequence number for this deletion.
            return writer.deleteDocuments(queries);
        } catch (IOException e) {
            throw new RuntimeException("Error calling IndexWriter.deleteDocuments(Queries)", e);
        }
    }

    public void addDocument(final Document doc) {
        try {
            writer.addDocument(doc);
        } catch (IOException e) {
            throw new RuntimeException("Error calling IndexWriter.addDocuments", e);
        }
    }
}
