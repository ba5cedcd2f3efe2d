/*
 * Holds the repository id, branch, tag, commit name and commit id that locate a view in the git
 * browser, bound by field for XML and JSON with unknown JSON properties ignored on read. getUri
 * turns these into a query string of repoId, branchName, tagName and commitId, URL-encoding each
 * text value after trimming it. commitName is carried and copied but never put into the query.
 * Subclasses extend the query by starting from super.getUri().
 */
package com.alnodex.jira.git.services.gitviewer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.ws.rs.core.UriBuilder;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlAccessorType (XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class BrowseLocationData {
    public static final String BRANCH_NAME_PARAM = "branchName";
    public static final String TAG_NAME_PARAM = "tagName";
    public static final String REPO_ID_PARAM = "repoId";
    public static final String COMMIT_ID_PARAM = "commitId";
    // Charset name passed to URLEncoder; an unsupported name makes encode throw
    // UnsupportedEncodingException, which getUri answers with its hand-built fallback.
    protected static final String CHARSET = "UTF8";

    protected final Logger log = LoggerFactory.getLogger(BrowseLocationData.class);

    @XmlElement
    private long repoId;
    @XmlElement
    private String branchName;
    @XmlElement
    private String tagName;
    @XmlElement
    private String commitName;
    @XmlElement
    private String commitId;

    public BrowseLocationData() {
    }

    // Copies all five fields, including commitName, so a subclass can extend an existing location
    // without losing any of them.
    public BrowseLocationData(BrowseLocationData bld) {
        this.repoId = bld.repoId;
        this.branchName = bld.branchName;
        this.tagName = bld.tagName;
        this.commitName = bld.commitName;
        this.commitId = bld.commitId;
    }

    // repoId is numeric and is added before the try because it needs no encoding. Example: repoId
    // 7, branch "main", tag null, commitId "abc" gives
    // "?repoId=7&branchName=main&tagName=&commitId=abc", because a null value is encoded as an
    // empty string.
    public String getUri() {
        final UriBuilder uriBuilder = UriBuilder.fromUri("").
                queryParam(REPO_ID_PARAM, getRepoId());
        try {
            uriBuilder.
                    queryParam(BRANCH_NAME_PARAM, encodeQueryParam(branchName)).
                    queryParam(TAG_NAME_PARAM, encodeQueryParam(tagName)).
                    queryParam(COMMIT_ID_PARAM, encodeQueryParam(commitId));

            return uriBuilder.build().toString();
        } catch (UnsupportedEncodingException e) {
            log.error("URL is badly encoded", e);
            // The fallback joins the raw values without encoding, so null fields appear as the
            // literal text null.
            return "?" + REPO_ID_PARAM + "=" + repoId + "&" + BRANCH_NAME_PARAM + "=" + branchName + "&" + TAG_NAME_PARAM + "=" + tagName + "&" + COMMIT_ID_PARAM + "=" + commitId;
        }
    }

    public String getCommitName() {
        return commitName;
    }

    public void setCommitName( String commitName ) {
        this.commitName = commitName;
    }

    public long getRepoId() {
        return repoId;
    }

    public void setRepoId( long repoId ) {
        this.repoId = repoId;
    }

    public String getBranchName() {
        return branchName;
    }

    public void setBranchName( String branchName ) {
        this.branchName = branchName;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName( String tagName ) {
        this.tagName = tagName;
    }

    public void setCommitId( String commitId ) {
        this.commitId = commitId;
    }

    public String getCommitId() {
        return commitId;
    }

    // Trims surrounding whitespace and maps null to empty before encoding. For example, " main "
    // becomes "main".
    protected String encodeQueryParam( String param) throws UnsupportedEncodingException {
        return URLEncoder.encode(StringUtils.stripToEmpty(param), CHARSET);
    }
}
