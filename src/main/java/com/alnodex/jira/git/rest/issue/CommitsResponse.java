/*
 * Wraps a collection of Commit models in a DefaultRestResponse so that JAXB, through field access,
 * and Jackson can write it under the root element "Commits". Unknown JSON properties are skipped
 * when it is read back.
 */
package com.alnodex.jira.git.rest.issue;

import com.alnodex.jira.git.rest.DefaultRestResponse;
import com.alnodex.jira.git.rest.publicmodels.Commit;

import java.util.Collection;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The commits linked to an issue, when no page was asked for.
 */
@XmlRootElement(name = "Commits")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CommitsResponse extends DefaultRestResponse {
	/**
	 * The setter stores the collection reference it is given, not a copy, and nothing replaces a
	 * null, so a null list stays null.
	 */
	@XmlElement
	private Collection<Commit> commits;

	public Collection<Commit> getCommits() {
		return commits;
	}

	public void setCommits(Collection<Commit> commits) {
		this.commits = commits;
	}
}
