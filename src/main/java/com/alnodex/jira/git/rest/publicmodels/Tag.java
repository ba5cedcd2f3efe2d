package com.alnodex.jira.git.rest.publicmodels;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A tag on a commit linked to an issue, as the REST API and the scripting API show it.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Tag {

	@XmlElement
	private String name;

	@XmlElement
	private String commitId;

	@XmlElement
	private Integer repoId;

	@XmlElement
	private String repoName;

	/**
	 * Date of the tag (of the tagged commit for a lightweight tag)
	 */
	@XmlElement
	private Date creationDate;

	/**
	 * creationDate formatted for the current user
	 */
	@XmlElement
	private String creationDateFormatted;

	@XmlElement
	private Date commitDate;

	@XmlElement
	private String message;

	@XmlElement
	private String committerName;

	@XmlElement
	private String committerEmail;

	public Tag() {
	}

	public Tag(String name, String commitId, Integer repoId, String repoName, Date creationDate,
			   String creationDateFormatted, Date commitDate, String message, String committerName,
			   String committerEmail) {
		this.name = name;
		this.commitId = commitId;
		this.repoId = repoId;
		this.repoName = repoName;
		this.creationDate = creationDate;
		this.creationDateFormatted = creationDateFormatted;
		this.commitDate = commitDate;
		this.message = message;
		this.committerName = committerName;
		this.committerEmail = committerEmail;
	}

	/**
	 * A plain copy of the tag fields of {@code that} (e.g. of a TagInfo)
	 */
	public Tag(Tag that) {
		this(that.name, that.commitId, that.repoId, that.repoName, that.creationDate, that.creationDateFormatted,
				that.commitDate, that.message, that.committerName, that.committerEmail);
	}

	public String getName() {
		return name;
	}

	public String getCommitId() {
		return commitId;
	}

	public Integer getRepoId() {
		return repoId;
	}

	public String getRepoName() {
		return repoName;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public String getCreationDateFormatted() {
		return creationDateFormatted;
	}

	public void setCreationDateFormatted(String creationDateFormatted) {
		this.creationDateFormatted = creationDateFormatted;
	}

	public Date getCommitDate() {
		return commitDate;
	}

	public void setCommitDate(Date commitDate) {
		this.commitDate = commitDate;
	}

	public String getMessage() {
		return message;
	}

	public String getCommitterName() {
		return committerName;
	}

	public String getCommitterEmail() {
		return committerEmail;
	}
}
