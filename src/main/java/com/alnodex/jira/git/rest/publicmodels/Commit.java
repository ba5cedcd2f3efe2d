/*
 * Carries one commit as a value: the all-arguments constructor sets every field, and getters read
 * the fields back. The no-argument constructor lets JAXB create an empty object and fill its
 * fields directly, because field access binds each field as an element under its own name. The
 * nested ShortFileInfo copies a file's path, three line counts and added and deleted flags out of
 * a FileInfo, so the public model holds only those six values.
 */
package com.alnodex.jira.git.rest.publicmodels;

import com.alnodex.jira.git.services.issuetabpanels.summary.bean.FileInfo;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A commit linked to an issue, as the REST API and the scripting API show it. Files are null
 * unless they were asked for.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Commit {

	@XmlElement
	private Integer repoId;

	@XmlElement
	private String repoName;

	/**
	 * "name &lt;email&gt;"
	 */
	@XmlElement
	private String author;

	/**
	 * Stored as given; no format or length of the revision is checked here.
	 */
	@XmlElement
	private String revision;

	/**
	 * Commit date in ISO format, in the time zone of the current user
	 */
	@XmlElement
	private String dateIso;

	@XmlElement
	private String message;

	/**
	 * Git notes of the commit: notes ref to note text
	 */
	@XmlElement
	private Map<String, String> notes;

	/**
	 * The getter returns this same list, so a caller that changes it changes this commit's output.
	 */
	@XmlElement
	private List<ShortFileInfo> files;

	@XmlElement
	private Collection<String> branches;

	/**
	 * Commit has no setters, so JAXB needs this constructor to create the object and then set the
	 * fields directly.
	 */
	public Commit() {
	}

	/**
	 * Every argument is stored as given, with no null checks and no copies, so a null notes, files
	 * or branches stays null in the output.
	 */
	public Commit(Integer repoId, String repoName, String author, String revision, String dateIso, String message,
				  Map<String, String> notes, List<ShortFileInfo> files, Collection<String> branches) {
		this.repoId = repoId;
		this.repoName = repoName;
		this.author = author;
		this.revision = revision;
		this.dateIso = dateIso;
		this.message = message;
		this.notes = notes;
		this.files = files;
		this.branches = branches;
	}

	public Integer getRepoId() {
		return repoId;
	}

	public String getRepoName() {
		return repoName;
	}

	public String getAuthor() {
		return author;
	}

	public String getRevision() {
		return revision;
	}

	public String getDateIso() {
		return dateIso;
	}

	public String getMessage() {
		return message;
	}

	public Map<String, String> getNotes() {
		return notes;
	}

	public List<ShortFileInfo> getFiles() {
		return files;
	}

	public Collection<String> getBranches() {
		return branches;
	}

	/**
	 * A file changed by the commit: path, line counts and whether it was added or deleted.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class ShortFileInfo {
		@XmlElement
		private String path;

		@XmlElement
		private Long linesAdded;

		@XmlElement
		private Long linesChanged;

		@XmlElement
		private Long linesDeleted;

		/**
		 * This is a primitive boolean, so it is false when never set and is always written, unlike
		 * the Long counts, which may be null.
		 */
		@XmlElement
		private boolean added;

		@XmlElement
		private boolean deleted;

		/**
		 * Used by binding, which fills the fields through field access or the setters.
		 */
		public ShortFileInfo() {
		}

		/**
		 * The six values are copied once, here, so later changes to the FileInfo are not seen; a
		 * null fileInfo throws NullPointerException at the first getter call.
		 */
		public ShortFileInfo(FileInfo fileInfo) {
			this.path = fileInfo.getPath();
			this.linesAdded = fileInfo.getLinesAdded();
			this.linesChanged = fileInfo.getLinesChanged();
			this.linesDeleted = fileInfo.getLinesDeleted();
			this.added = fileInfo.isAdded();
			this.deleted = fileInfo.isDeleted();
		}

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}

		public Long getLinesAdded() {
			return linesAdded;
		}

		public void setLinesAdded(Long linesAdded) {
			this.linesAdded = linesAdded;
		}

		public Long getLinesChanged() {
			return linesChanged;
		}

		public void setLinesChanged(Long linesChanged) {
			this.linesChanged = linesChanged;
		}

		public Long getLinesDeleted() {
			return linesDeleted;
		}

		public void setLinesDeleted(Long linesDeleted) {
			this.linesDeleted = linesDeleted;
		}

		public boolean isAdded() {
			return added;
		}

		public void setAdded(boolean added) {
			this.added = added;
		}

		public boolean isDeleted() {
			return deleted;
		}

		public void setDeleted(boolean deleted) {
			this.deleted = deleted;
		}
	}
}
