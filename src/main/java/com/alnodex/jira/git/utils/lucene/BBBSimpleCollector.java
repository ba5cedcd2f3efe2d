/*
 * Lucene collector that records the index-wide ids of every matching document, ignoring scores.
 * The searcher calls doSetNextReader for each segment before that segment's collect calls; collect
 * then offsets the segment-local id by that segment's docBase.
 */
package com.alnodex.jira.git.utils.lucene;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.SimpleCollector;

public class BBBSimpleCollector extends SimpleCollector
{
    private int docBase;
    private final Set<Integer> docs = new HashSet<>();

    @Override
    public void setScorer(Scorer scorer)
    {

    }

    @Override
    public void collect(int doc)
    {
        // Example: doc 3 in a segment with docBase 100 is stored as 103. The set drops duplicates.
        docs.add(doc + docBase);
    }

    @Override
    protected void doSetNextReader(LeafReaderContext context) throws IOException
    {
        docBase = context.docBase;
    }

    public Set<Integer> getDocs()
    {
        // A read-only view of the live set, not a copy, so ids collected later still appear in it.
        return Collections.unmodifiableSet(docs);
    }

    @Override
    public boolean needsScores()
    {
        return false;
    }
}
