/*
 * Read-only view of a predefined weblink template: the constructor packs its arguments into a
 * WebLink, and each getter reads one field of that WebLink back, with the format getters suffixed
 * Html.
 */
package com.alnodex.jira.git.services.weblinks;

public class WebLinkTemplate {
    private final WebLink webLink;

    public WebLinkTemplate(String key, String name, String viewFormat, String changeset, String fileAdded,
                           String fileModified, String fileDeleted, String mergeRequest, String branchLinkFormat) {
        // The argument order differs from this constructor's own: key goes first, while viewFormat
        // and name are passed last.
        this.webLink = new WebLink(key, changeset, fileAdded, fileModified, fileDeleted, mergeRequest,
                branchLinkFormat, viewFormat, name);
    }

    public String getType() {
        return webLink.getType();
    }

    public String getName() {
        return webLink.getName();
    }

    public String getChangesetFormatHtml() {
        return webLink.getChangesetFormat();
    }

    public String getFileAddedFormatHtml() {
        return webLink.getFileAddedFormat();
    }

    public String getViewFormatHtml() {
        return webLink.getViewFormat();
    }

    public String getFileModifiedFormatHtml() {
        return webLink.getFileModifiedFormat();
    }

    public String getFileDeletedFormatHtml() {
        return webLink.getFileDeletedFormat();
    }

    public String getMergeRequestFormatHtml() {
        return webLink.getMergeRequestFormat();
    }

    public String getBranchLinkFormatHtml() {
        return webLink.getBranchLinkFormat();
    }
}
