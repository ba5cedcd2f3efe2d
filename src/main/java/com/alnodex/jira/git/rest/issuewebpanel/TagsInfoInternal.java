/*
 * Immutable result of a tag calculation: either a tag list with a warning, or an error with an
 * empty list; whichever text is not passed in is set to the empty string.
 */
package com.alnodex.jira.git.rest.issuewebpanel;

import java.util.Collections;
import java.util.List;

public class TagsInfoInternal {
    private final List<TagInfo> tags;
    private final String calculationError; // to place errors that appear during tag calculation
    private final String tagWarning;

    public TagsInfoInternal(List<TagInfo> tags, String tagWarning){
        this.tags = tags;

        this.calculationError = "";
        this.tagWarning = tagWarning;
    }

    /**
     * Collections.emptyList() is immutable, so callers cannot add tags to an error result.
     */
    public TagsInfoInternal(String calculationError){
        this.tags = Collections.emptyList();

        this.calculationError = calculationError;
        this.tagWarning = "";
    }

    public List<TagInfo> getTags() {
        return tags;
    }

    public String getCalculationError() {
        return calculationError;
    }

    public String getTagWarning() {
        return tagWarning;
    }
}
