/*
 * Part of a repository request that says which projects the repository maps to and which features
 * are switched on. It holds a personal token requirement, project ids, git viewer, smart commits,
 * a global flag and the sources diff view. The sources diff view starts as true, while every other
 * flag starts as false.
 */
package com.alnodex.jira.git.rest.repository;

import javax.xml.bind.annotation.XmlElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ProjectMappingData {
	@XmlElement
	private boolean requireUserPat;

	/**
	 * May be null when no ids were supplied; the getter returns this same array, so changes a
	 * caller makes to it change this object.
	 */
	@XmlElement
	private Long[] projectsIds;

	@XmlElement
	private boolean isGitViewerEnabled;

	@XmlElement
	private boolean isSmartCommitsEnabled;

	@XmlElement
	private boolean isGlobal;

	/**
	 * Starts as true, so an instance on which it is never set keeps the diff view enabled.
	 */
	@XmlElement
	private boolean isSourcesDiffViewEnabled = true;

	public boolean isRequireUserPat() {
		return requireUserPat;
	}

	public void setRequireUserPat(boolean requireUserPat) {
		this.requireUserPat = requireUserPat;
	}

	public Long[] getProjectsIds() {
		return projectsIds;
	}

	public void setProjectsIds(Long[] projectsIds) {
		this.projectsIds = projectsIds;
	}

	public boolean isGitViewerEnabled() {
		return isGitViewerEnabled;
	}

	public void setGitViewerEnabled(boolean gitViewerEnabled) {
		isGitViewerEnabled = gitViewerEnabled;
	}

	public boolean isGlobal() {
		return isGlobal;
	}

	public void setGlobal(boolean global) {
		isGlobal = global;
	}

	public boolean isSmartCommitsEnabled() {
		return isSmartCommitsEnabled;
	}

	public void setSmartCommitsEnabled(boolean smartCommitsEnabled) {
		isSmartCommitsEnabled = smartCommitsEnabled;
	}

	public boolean isSourcesDiffViewEnabled() {
		return isSourcesDiffViewEnabled;
	}

	public void setSourcesDiffViewEnabled(boolean sourcesDiffViewEnabled) {
		isSourcesDiffViewEnabled = sourcesDiffViewEnabled;
	}
}
