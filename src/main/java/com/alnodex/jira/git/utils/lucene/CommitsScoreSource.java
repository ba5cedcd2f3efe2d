/*
 * Lucene value source that gives a constant score to each document whose repository the current
 * project list may see. For each document, advanceExact loads the stored "repository" field,
 * parses it as an int, and asks a ProjectPermissionChecker, which caches answers per repository.
 * When access is granted, doubleValue returns SCORE_VALUE (10). Otherwise the document gets no
 * value from this source. Equality and hashing delegate to the checker. That class does not
 * override equals, so two sources are equal only when they share one checker instance.
 */
package com.alnodex.jira.git.utils.lucene;

import java.io.IOException;
import java.util.Collection;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.DoubleValues;
import org.apache.lucene.search.DoubleValuesSource;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;

public class CommitsScoreSource extends DoubleValuesSource
{
    private ProjectPermissionChecker checker;

    public CommitsScoreSource(Collection<String> projects, IdentifierManager manager, ProjectKeysAssistent assistent) {
        checker = new ProjectPermissionChecker(projects, manager, assistent);
    }

    @Override
    public DoubleValues getValues(LeafReaderContext ctx, DoubleValues scores) throws IOException {
        // The returned values ignore the incoming scores, so explain can pass null.
        return new DoubleValues() {
            @Override
            public double doubleValue() throws IOException {
                return ProjectPermissionChecker.SCORE_VALUE;
            }

            @Override
            public boolean advanceExact(int doc) throws IOException {
                // Reads the whole stored document for each evaluated doc. The field must hold a
                // decimal integer, or parseInt throws NumberFormatException.
                Document current = ctx.reader().document(doc);
                int value = Integer.parseInt(current.get(ProjectPermissionChecker.FIELD_REPOSITORY));
                return checker.hasPermisionOnProject(value);
            }
        };
    }

    @Override
    public boolean needsScores() {
        return true;
    }

    @Override
    public boolean isCacheable(LeafReaderContext ctx) {
        // Cacheability follows the rules Lucene applies to doc values of the repository field in
        // this segment.
        return DocValues.isCacheable(ctx, ProjectPermissionChecker.FIELD_REPOSITORY);
    }

    @Override
    public Explanation explain(LeafReaderContext ctx, int docId, Explanation scoreExplanation) throws IOException {
        // Reuses getValues, so the explanation matches the scoring path: a match with value 10 or
        // no match.
        DoubleValues values = getValues(ctx, null);
        if (values.advanceExact(docId)) {
            return Explanation.match((float)values.doubleValue(), toString());
        } else {
            return Explanation.noMatch(toString());
        }
    }

    @Override
    public DoubleValuesSource rewrite(IndexSearcher searcher) throws IOException {
        // Holds nothing that depends on the searcher, so no rewriting is needed.
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CommitsScoreSource that = (CommitsScoreSource) o;
        return checker.equals(that.checker);
    }

    @Override
    public int hashCode() {
        return checker.hashCode();
    }

    @Override
    public String toString() {
        return "CommitsScoreSource{" +
               "checker=" + checker +
               '}';
    }
}
