/*
 * Builds Lucene documents and queries for commit indexing. createField gives every string field
 * the same settings: stored and untokenized, with norms kept. It is indexed unless asked
 * otherwise, and a sortable variant adds a sorted doc-values twin under the same name.
 * collectDocIds runs a query through BBBSimpleCollector and returns index-wide document ids.
 * createQueryWithScore wraps a query in a FunctionScoreQuery whose CommitsScoreSource scores
 * documents by project visibility; the repository manager and the revision filter serve as that
 * source's identifier manager and project-key helper.
 */
package com.alnodex.jira.git.utils.lucene;

import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.indexer.revisions.RevisionFilter;
import com.alnodex.jira.git.services.indexer.revisions.RevisionInfo;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.queries.function.FunctionScoreQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.BytesRef;

public class LuceneHelper
{
    public static void createAndAddField(final Document doc, final String fieldName, final String fieldValue) {
        doc.add(createField(fieldName, fieldValue, true));
    }

    public static void createAndAddNonIndexedField(final Document doc, final String fieldName, final String fieldValue) {
        doc.add(createField(fieldName, fieldValue, false));
    }

    public static void createAndAddSortableField(final Document doc, final String fieldName, final String fieldValue) {
        createAndAddField(doc, fieldName, fieldValue);
        // The same value is added again as sorted doc values so results can be sorted on this
        // field. Lucene allows only one such value per field per document, so call this once per
        // field name.
        doc.add(new SortedDocValuesField(fieldName, new BytesRef(fieldValue)));
    }

    private static Field createField(
            final String fieldName, final String fieldValue, boolean indexed
    ) {
        // Copies TYPE_STORED rather than using it directly, because the shared constant is frozen
        // and cannot be changed.
        final FieldType fieldType = new FieldType(StringField.TYPE_STORED);
        fieldType.setOmitNorms(false);
        if (!indexed) {
            // With no index options the value is only stored: it can be read back from hits but
            // matches no query.
            fieldType.setIndexOptions(IndexOptions.NONE);
        }

        return new Field(fieldName, fieldValue, fieldType);
    }

    /**
     * Unlike the other members this is an instance method, so a LuceneHelper object is needed to
     * call it.
     */
    public Set<Integer> collectDocIds(Query query, IndexSearcher searcher) throws IOException   {
        BBBSimpleCollector collector = new BBBSimpleCollector();
        searcher.search(query, collector);
        return collector.getDocs();
    }

    public static Query createQueryWithScore(Query query, MultipleGitRepositoryManager multipleGitRepositoryManager,
                                          RevisionFilter<RevisionInfo> revisionFilter, Collection<String> projectKeys) {
        // Each call builds a new permission checker with an empty cache, so no permission results
        // are shared between queries.
        CommitsScoreSource commitsScoreSource = new CommitsScoreSource(projectKeys, multipleGitRepositoryManager, revisionFilter);
        return new FunctionScoreQuery(query, commitsScoreSource);
    }


}
