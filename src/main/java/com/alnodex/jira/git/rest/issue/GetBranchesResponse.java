package com.alnodex.jira.git.rest.issue;

import com.alnodex.jira.git.rest.DefaultRestResponse;

import java.util.Collection;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Branch names of an issue (or of all readable repositories), when no page was asked for.
 */
@XmlRootElement(name = "Branches")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class GetBranchesResponse extends DefaultRestResponse {
	@XmlElement
	private Collection<String> branches;

	public Collection<String> getBranches() {
		return branches;
	}

	public void setBranches(Collection<String> branches) {
		this.branches = branches;
	}
}
