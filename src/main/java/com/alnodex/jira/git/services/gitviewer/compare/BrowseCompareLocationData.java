/*
 * Holds the compare-page location on top of the parent's browse location: base branch, tag and
 * commit, pull request id, issue key and compare mode. The fields are marked for XML and JSON
 * binding, and unknown JSON properties are ignored. getUri rebuilds the parent URL and appends the
 * compare query parameters.
 */
package com.alnodex.jira.git.services.gitviewer.compare;

import com.alnodex.jira.git.services.gitviewer.BrowseLocationData;

import java.io.UnsupportedEncodingException;

import javax.ws.rs.core.UriBuilder;
import javax.xml.bind.annotation.XmlElement;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Data stored in url for compare actions.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BrowseCompareLocationData extends BrowseLocationData {

    /**
     * Query parameter keys used by getUri.
     */
    public static final String BASE_BRANCH_NAME_PARAM = "baseBranchName";
    public static final String BASE_TAG_NAME_PARAM = "baseTagName";
    public static final String PULL_REQUEST_ID_PARAM = "pullRequestId";
	public static final String ISSUE_KEY_PARAM = "issueKey";

	@XmlElement
	private String baseBranchName;

	@XmlElement
	private String baseTagName;

	/**
	 * Serialized with the other fields, but getUri does not write baseCommitName or compareMode
	 * into the URL.
	 */
	@XmlElement
	private String baseCommitName;

	@XmlElement
	private Integer pullRequestId;

	@XmlElement
	private String issueKey;

	@XmlElement
	private String compareMode;

	/**
	 * No-argument constructor for bean-style creation followed by the setters.
	 */
	public BrowseCompareLocationData() {
    }

    public BrowseCompareLocationData(BrowseLocationData bld, String baseBranchName,
									 String baseTagName, String baseCommitName,
									 Integer pullRequestId, String issueKey, String compareMode) {
        super(bld);
        this.baseBranchName = baseBranchName;
        this.baseTagName = baseTagName;
		this.baseCommitName = baseCommitName;
		this.pullRequestId = pullRequestId;
		this.issueKey = issueKey;
        this.compareMode = compareMode;
    }

    public Integer getPullRequestId() {
        return pullRequestId;
    }

    public void setPullRequestId(Integer pullRequestId) {
        this.pullRequestId = pullRequestId;
    }

	public String getBaseBranchName() {
		return baseBranchName;
	}

	public void setBaseBranchName(String baseBranchName) {
		this.baseBranchName = baseBranchName;
	}

	public String getBaseTagName() {
		return baseTagName;
	}

	public void setBaseTagName(String baseTagName) {
		this.baseTagName = baseTagName;
	}

	public String getBaseCommitName() {
		return baseCommitName;
	}

	public void setBaseCommitName(String baseCommitName) {
		this.baseCommitName = baseCommitName;
	}

	public String getIssueKey() {
		return issueKey;
	}

	public void setIssueKey(String issueKey) {
		this.issueKey = issueKey;
	}

	public String getCompareMode() {
		return compareMode;
	}

	public void setCompareMode(String compareMode) {
		this.compareMode = compareMode;
	}

	@Override
    public String getUri() {
        // A null parent URI becomes an empty string, so fromUri always gets a string.
        String parentUri = StringUtils.stripToEmpty(super.getUri());
        try {
            // The base branch and tag parameters are always added, while the pull request id and
            // issue key are added only when non-null. Only string values go through
            // encodeQueryParam.
            UriBuilder builder =
                    UriBuilder.fromUri(parentUri).
                            queryParam(BASE_BRANCH_NAME_PARAM, encodeQueryParam(baseBranchName)).
                            queryParam(BASE_TAG_NAME_PARAM, encodeQueryParam(baseTagName));
            if (pullRequestId != null) {
                builder.queryParam(PULL_REQUEST_ID_PARAM, pullRequestId);
            }
            if (issueKey != null) {
                builder.queryParam(ISSUE_KEY_PARAM, encodeQueryParam(issueKey));
            }

            return builder.build().toString();
        } catch (UnsupportedEncodingException e) {
            log.error("URL is badly encoded", e);
            // The fallback appends raw, unencoded values with '&' separators; a null branch or tag
            // is written as the text "null" by StringBuilder.
            StringBuilder uri = new StringBuilder(parentUri).
                    append('&').append(BASE_BRANCH_NAME_PARAM).append('=').append(baseBranchName).
                    append('&').append(BASE_TAG_NAME_PARAM).append('=').append(baseTagName);
            if (pullRequestId != null) {
                uri.append('&').append(PULL_REQUEST_ID_PARAM).append('=').append(pullRequestId);
            }
			if (issueKey != null) {
				uri.append('&').append(ISSUE_KEY_PARAM).append('=').append(issueKey);
			}
			return uri.toString();
		}
    }
}
