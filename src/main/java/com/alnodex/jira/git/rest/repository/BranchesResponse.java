/*
 * Response listing a repository's branches and tags both as BranchHelper.BranchPair objects and as
 * plain name lists, plus the main branch name. The name lists have no setters of their own; each
 * is rebuilt from the matching pair collection whenever that collection is set. Callers must
 * therefore set pairs, not names.
 */
package com.alnodex.jira.git.rest.repository;

import com.alnodex.jira.git.rest.DefaultRestResponse;
import com.alnodex.jira.git.utils.BranchHelper;

import java.util.Collection;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@XmlRootElement(name = "Repositories")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class BranchesResponse extends DefaultRestResponse {
	@XmlElement
	private Collection<BranchHelper.BranchPair> branchPairs;

	private Collection<BranchHelper.BranchPair> tagPairs;

	private Collection<String> branches;

	private Collection<String> tags;

	private String mainBranch;

	public Collection<BranchHelper.BranchPair> getBranchPairs() {
		return branchPairs;
	}

	/**
	 * The argument must be non-null because it is streamed at once; pairs whose getBranch values
	 * are "main" and "dev" set branches to ["main", "dev"].
	 */
	public void setBranchPairs(Collection<BranchHelper.BranchPair> branchPairs) {
		this.branchPairs = branchPairs;
		this.branches = branchPairs.stream().map(BranchHelper.BranchPair::getBranch).collect(Collectors.toList());
	}

	public Collection<BranchHelper.BranchPair> getTagPairs() {
		return tagPairs;
	}

	/**
	 * Tag names are taken through BranchPair::getBranch too, so each tag's name comes from the
	 * pair's branch value; the argument must be non-null.
	 */
	public void setTagPairs(Collection<BranchHelper.BranchPair> tagPairs) {
		this.tagPairs = tagPairs;
		this.tags = tagPairs.stream().map(BranchHelper.BranchPair::getBranch).collect(Collectors.toList());
	}

	public Collection<String> getBranches() {
		return branches;
	}

	public Collection<String> getTags() {
		return tags;
	}

	public String getMainBranch() {
		return mainBranch;
	}

	public void setMainBranch(String mainBranch) {
		this.mainBranch = mainBranch;
	}
}
