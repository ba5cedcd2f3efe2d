/*
 * Wraps a collection of Repository models in a DefaultRestResponse under the root element
 * "Repositories", using field access for JAXB. Unknown JSON properties are ignored when it is read
 * back.
 */
package com.alnodex.jira.git.rest.repository;

import com.alnodex.jira.git.rest.DefaultRestResponse;
import com.alnodex.jira.git.rest.publicmodels.Repository;

import java.util.Collection;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The repositories the user may read, when no page was asked for.
 */
@XmlRootElement(name = "Repositories")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class GetRepositoriesResponse extends DefaultRestResponse {
	/**
	 * Whether the entries are in short or full form depends on which Repository transformer the
	 * caller used to map them.
	 */
	@XmlElement
	private Collection<Repository> repositories;

	public Collection<Repository> getRepositories() {
		return repositories;
	}

	public void setRepositories(Collection<Repository> repositories) {
		this.repositories = repositories;
	}
}
