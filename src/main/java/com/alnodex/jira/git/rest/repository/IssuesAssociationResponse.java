/*
 * Response that returns issue keys as a set, so a key added twice appears once. The no-arg
 * constructor starts with an empty set, so a fresh instance returns an empty set rather than null.
 */
package com.alnodex.jira.git.rest.repository;

import com.alnodex.jira.git.rest.DefaultRestResponse;

import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class IssuesAssociationResponse extends DefaultRestResponse {
	@XmlElement
	private Set<String> issueKeys = new HashSet<>();

	public IssuesAssociationResponse() {
	}

	/**
	 * Replaces the default empty set with the given one, which may be null.
	 */
	public IssuesAssociationResponse(Set<String> issueKeys) {
		this.issueKeys = issueKeys;
	}

	public Set<String> getIssueKeys() {
		return issueKeys;
	}

	public void setIssueKeys(Set<String> issueKeys) {
		this.issueKeys = issueKeys;
	}
}
