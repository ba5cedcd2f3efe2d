/*
 * Holds one issue link type definition: its name and its outward and inward descriptions.
 */
package com.alnodex.jira.git.services.issue;

public class IssueLinkageType {

	/**
	 * IssueLinkageManager turns each constant into a property key prefix by lowercasing it and
	 * replacing underscores with hyphens. A new constant therefore needs matching entries in
	 * issuelinkagetypes.properties.
	 */
	public enum Type {
		GIT_CODE_REVIEW
	}

	private String name;
	private String outwardDescription;
	private String inwardDescription;

	public IssueLinkageType(String name, String outwardDescription, String inwardDescription) {
		this.name = name;
		this.outwardDescription = outwardDescription;
		this.inwardDescription = inwardDescription;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOutwardDescription() {
		return outwardDescription;
	}

	public void setOutwardDescription(String outwardDescription) {
		this.outwardDescription = outwardDescription;
	}

	public String getInwardDescription() {
		return inwardDescription;
	}

	public void setInwardDescription(String inwardDescription) {
		this.inwardDescription = inwardDescription;
	}

}
