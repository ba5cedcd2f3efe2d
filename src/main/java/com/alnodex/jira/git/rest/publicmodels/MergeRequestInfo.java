/*
 * Carries one merge request as a read-only value: the all-arguments constructor sets every field
 * and getters read them back. The no-argument constructor lets JAXB create the object and bind it
 * through field access.
 */
package com.alnodex.jira.git.rest.publicmodels;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A merge (pull) request linked to an issue, as the issue panel shows it.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class MergeRequestInfo {

	@XmlElement
	private String id;

	/**
	 * Position in the sorted list of all merge requests of the issue
	 */
	@XmlElement
	private int index;

	@XmlElement
	private String title;

	@XmlElement
	private String description;

	@XmlElement
	private String baseBranch;

	@XmlElement
	private String compareBranch;

	/**
	 * Free text as given; no fixed set of states is enforced here.
	 */
	@XmlElement
	private String state;

	@XmlElement
	private String url;

	public MergeRequestInfo() {
	}

	/**
	 * Nothing is checked: nulls pass through, and index is stored as the caller computed it.
	 */
	public MergeRequestInfo(String id, int index, String title, String description, String baseBranch,
							String compareBranch, String state, String url) {
		this.id = id;
		this.index = index;
		this.title = title;
		this.description = description;
		this.baseBranch = baseBranch;
		this.compareBranch = compareBranch;
		this.state = state;
		this.url = url;
	}

	public String getId() {
		return id;
	}

	/**
	 * index is a primitive int, so an object made by the no-argument constructor reports 0 until
	 * it is bound.
	 */
	public int getIndex() {
		return index;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getBaseBranch() {
		return baseBranch;
	}

	public String getCompareBranch() {
		return compareBranch;
	}

	public String getState() {
		return state;
	}

	public String getUrl() {
		return url;
	}
}
