/*
 * Carries the tag section of the issue panel: the tags, a feature flag, a count of further tags,
 * two enabled flags, a first tag, a warning and an error text. Each constructor fills a different
 * subset, and fields it skips keep their initializers, so an unset string is empty, an unset count
 * is 0 and unset gk and gl flags are false, while tags, firstTag and the feature flag stay null.
 */
package com.alnodex.jira.git.rest.issuewebpanel;

import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class TagsInfo {
    List<TagInfo> tags;
    Boolean isTagsFeatureEnabled;
    Integer moreTagsCount = 0;
    Boolean gkEnabled = false;
    Boolean glEnabled = false;
    String calculationError = ""; // to place errors that appear during tag calculation
    TagInfo firstTag;
    String tagWarning = "";

    public TagsInfo(){
    }

    /**
     * Passing null here replaces the defaults, so moreTagsCount or the flags can end up null.
     */
    public TagsInfo(List<TagInfo> tags, Boolean isTagsFeatureEnabled, Integer moreTagsCount, Boolean gkEnabled, Boolean glEnabled, TagInfo firstTag, String tagWarning){
        this.tags = tags;
        this.isTagsFeatureEnabled = isTagsFeatureEnabled;
        this.moreTagsCount = moreTagsCount;
        this.gkEnabled = gkEnabled;
        this.glEnabled = glEnabled;
        this.firstTag = firstTag;
        this.tagWarning = tagWarning;
    }

    public TagsInfo(List<TagInfo> tags, String tagWarning){
        this.tags = tags;
        this.tagWarning = tagWarning;

    }

    /**
     * Error result: the tag list is an immutable empty list, not null, and the feature flag is
     * false rather than null.
     */
    public TagsInfo(String calculationError){
        tags = Collections.emptyList();
        isTagsFeatureEnabled = false;
        this.calculationError = calculationError;
    }

    public List<TagInfo> getTags() {
        return tags;
    }
    public void setTags(List<TagInfo> tags) { this.tags = tags; }

    public Boolean isIsTagsFeatureEnabled() {
        return isTagsFeatureEnabled;
    }
    public void setIsTagsFeatureEnabled(Boolean isTagsFeatureEnabled) { this.isTagsFeatureEnabled = isTagsFeatureEnabled; }

    /**
     * No setters exist for gkEnabled, glEnabled or moreTagsCount; only constructors or
     * same-package code set them.
     */
    public Boolean isGkEnabled() {
        return gkEnabled;
    }

    public Boolean isGlEnabled() {
        return glEnabled;
    }

    public Integer getMoreTagsCount() {
        return moreTagsCount;
    }

    public String getCalculationError() {
        return calculationError;
    }
    public void setCalculationError(String calculationError) {
        this.calculationError = calculationError;
    }

    public TagInfo getFirstTag() {
        return firstTag;
    }

    public void setFirstTag(TagInfo firstTag) {
        this.firstTag = firstTag;
    }

    public String getTagWarning() {
        return tagWarning;
    }

    public void setTagWarning(String tagWarning) {
        this.tagWarning = tagWarning;
    }
}
