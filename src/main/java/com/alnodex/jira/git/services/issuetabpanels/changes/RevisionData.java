/*
 * Holds everything the issue tab shows for one commit and serves it to Velocity templates and
 * JSON. Jackson fills it through the annotated constructor, and the copy constructor runs the same
 * path, so moreLinesCount is always derived there rather than read from input. Templates call the
 * helper methods with arguments, such as a diff entry or a note, to get change types, paths, short
 * note namespaces and linked message HTML. revisionLinkHtml is the only field that can change
 * after construction; it is set separately. toObjectJson serializes the whole object with Gson for
 * embedding in the page.
 */
package com.alnodex.jira.git.services.issuetabpanels.changes;

import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.alnodex.common.git.diff.DiffUtils;
import com.alnodex.common.git.diff.bean.HasLineCounts;
import com.alnodex.common.git.diff.bean.SimpleLineCounts;
import com.alnodex.jira.git.services.indexer.revisions.NoteInfo;
import com.alnodex.jira.git.services.issuetabpanels.summary.bean.FileInfo;
import com.alnodex.jira.git.services.users.AuthorInfo;
import com.alnodex.jira.git.services.weblinks.linkrenderer.LinkRendererCommit;
import com.alnodex.jira.git.utils.B3StringUtils;
import com.alnodex.jira.git.utils.json.GsonHolder;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.eclipse.jgit.diff.DiffEntry;

/**
 * Velocity engine accesses various fields of this class as bean properties.
 */
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class RevisionData implements LinkRendererCommit {
	/**
	 * ZZZ gives a numeric offset such as +0200.
	 */
	private static final String TIME_PERFORMED_FORMAT = "yyyy-MM-dd HH:mm:ss ZZZ";
	/**
	 * getShortNoteNamespace strips exactly this many characters.
	 */
	public static final String REF_NOTES_PREFIX = "refs/notes/";
	protected static final String URI_ENCODING_CHARSET = "UTF8";

	private final RepositoryData repository;
	private final String commitId;
	private final Collection<BranchData> branches;

	private final List<FileInfo> files;
	private final List<String> externalFilesUrls;

	private final Date timePerformed;
	private final AuthorInfo authorInfo;
	private final String commitFullMessage;
	private final Collection<NoteInfo> notes;
	@JsonDeserialize(as = SimpleLineCounts.class)
	private final HasLineCounts linesTotals;
	/**
	 * Keyed by file path; getDiffEntryByFileInfo looks entries up with FileInfo.getPath.
	 */
	private final Map<String, DiffEntry> diffs;
	private final List<String> parents;
	private final Integer commentsCount;

	// number of files not included in the files list
	private final int moreFilesCount;
	@JsonDeserialize(as = SimpleLineCounts.class)
	private final HasLineCounts moreLinesCount;
	private final String smartCommitProcessingResult;
	private final String changePath;
	/**
	 * Not a constructor parameter, so it is null until setRevisionLinkHtml is called and is not
	 * carried over by the copy constructor.
	 */
	private String revisionLinkHtml;
    private final String gkCommitUrl;
    private final boolean gkEnabled;
    private final String glCommitUrl;
    private final boolean glEnabled;

	@JsonAutoDetect
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class BranchData {
		private final String name;
		private final String url;

		@JsonCreator
		public BranchData(@JsonProperty("name") String name,
						  @JsonProperty("url") String url) {
			this.name = name;
			this.url = url;
		}

		public String getName() {
			return name;
		}

		public String getUrl() {
			return url;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			BranchData that = (BranchData) o;
			return Objects.equals(name, that.name) &&
					Objects.equals(url, that.url);
		}

		@Override
		public int hashCode() {
			return Objects.hash(name, url);
		}
	}

	@JsonCreator
	public RevisionData(@JsonProperty("repository") RepositoryData repositoryData,
						@JsonProperty("commitId") String commitId,
						@JsonProperty("branches") Collection<BranchData> branches,
						@JsonProperty("files") List<FileInfo> files,
						@JsonProperty("externalFilesUrls") List<String> externalFilesUrls,
						@JsonProperty("timePerformed") Date timePerformed,
						@JsonProperty("authorInfo") AuthorInfo authorInfo,
						@JsonProperty("commitFullMessage") String commitFullMessage,
						@JsonProperty("notes") Collection<NoteInfo> notes,
						@JsonProperty("diffs") Map<String, DiffEntry> diffs,
						@JsonProperty("parents") List<String> parents,
						@JsonProperty("commentsCount") Integer commentsCount,
						@JsonProperty("linesTotals") HasLineCounts linesTotals,
						@JsonProperty("moreFilesCount") int moreFilesCount,
						@JsonProperty("smartCommitProcessingResult") String smartCommitProcessingResult,
						@JsonProperty("changePath") String changePath,
                        @JsonProperty("gkCommitUrl") String gkCommitUrl,
                        @JsonProperty("gkEnabled") boolean gkEnabled,
                        @JsonProperty("glCommitUrl") String glCommitUrl,
                        @JsonProperty("glEnabled") boolean glEnabled) {
		this.repository = repositoryData;
		this.branches = branches;
		this.files = files;
		this.externalFilesUrls = externalFilesUrls;
		this.commitId = commitId;
		this.timePerformed = timePerformed;
		this.commitFullMessage = commitFullMessage;
		this.notes = notes;
		this.diffs = diffs;
		this.authorInfo = authorInfo;
		this.parents = parents;
		this.commentsCount = commentsCount;
		this.linesTotals = linesTotals;
		this.moreFilesCount = moreFilesCount;
		// Only computed when some files were left out, and then linesTotals and files must both be
		// non-null. Example: totals of 100 added lines with listed files of 30 and 50 added leaves
		// 20 for the omitted files; with moreFilesCount 0 all counts are zero.
		this.moreLinesCount = moreFilesCount > 0 ? calculateMoreLinesCount(linesTotals, files) : new SimpleLineCounts();

		this.smartCommitProcessingResult = smartCommitProcessingResult;
		this.changePath = changePath;
        this.gkCommitUrl = gkCommitUrl;
        this.gkEnabled = gkEnabled;
        this.glCommitUrl = glCommitUrl;
        this.glEnabled = glEnabled;
	}

	/**
	 * Passes the same collection and map references on, so the copy shares them with the source.
	 */
	public RevisionData(RevisionData data) {
		this(data.repository, data.commitId, data.branches, data.files, data.externalFilesUrls, data.timePerformed,
				data.authorInfo, data.commitFullMessage, data.notes, data.diffs, data.parents, data.commentsCount,
				data.linesTotals, data.moreFilesCount, data.smartCommitProcessingResult, data.changePath, 
				data.gkCommitUrl, data.gkEnabled, data.glCommitUrl, data.glEnabled);
	}

	@JsonIgnore
	public RepositoryData getRepository() {
		return repository;
	}
	
	@Override
	public String getCommitId() {
		return commitId;
	}

	public Collection<NoteInfo> getNotes() {
		return notes;
	}

	/**
	 * Return the notes namespace without the <tt>refs/notes/</tt> prefix.
	 * <p> E.g for namespace <tt>refs/notes/bar</tt> the name will be <tt>bar</tt>.
	 */
	public String getShortNoteNamespace(NoteInfo note) {
		// Example: refs/notes/bar gives bar; a namespace shorter than the prefix throws
		// StringIndexOutOfBoundsException.
		return note.getNamespace().substring(REF_NOTES_PREFIX.length());
	}

	@Override
	public List<String> getParents() {
		return parents;
	}

	public Date getTimePerformed() {
		return timePerformed;
	}

	public String getTimePerformedFormatted() {
		// A fresh formatter per call, since SimpleDateFormat is not thread-safe; it uses the JVM's
		// default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat(TIME_PERFORMED_FORMAT);
		return sdf.format(timePerformed);
	}

	public String getTimePerformedIso8601() {
		// Reuses the commons-lang ISO pattern string but formats with SimpleDateFormat in the
		// default time zone.
		return new java.text.SimpleDateFormat(DateFormatUtils.ISO_DATETIME_TIME_ZONE_FORMAT.getPattern()).format(timePerformed);
	}

	@Override
	public Collection<BranchData> getBranches() {
		return branches;
	}

	/**
	 * These three checks cover add, modify and delete; a rename or copy entry matches none of
	 * them.
	 */
	public boolean isAdded(DiffEntry logEntryPath) {
		return logEntryPath.getChangeType() == DiffEntry.ChangeType.ADD;
	}

	public boolean isModified(DiffEntry logEntryPath) {
		return logEntryPath.getChangeType() == DiffEntry.ChangeType.MODIFY;
	}

	public boolean isDeleted(DiffEntry logEntryPath) {
		return logEntryPath.getChangeType() == DiffEntry.ChangeType.DELETE;
	}

	public String getPath(DiffEntry logEntryPath) {
		return DiffUtils.getPath(logEntryPath);
	}

	public List<FileInfo> getFiles() {
		return files;
	}

	public List<String> getExternalFilesUrls() {
		return externalFilesUrls;
	}

	public HasLineCounts getLinesTotals() {
		return linesTotals;
	}
	
	public String getLinkedLogMessageHtml() {
		// Turns issue keys in the message into links, within the length limit applied by
		// B3StringUtils.
		return B3StringUtils.linkBugKeysWithinLimitedLength(commitFullMessage);
	}

	public String getLinkedNoteHtml(NoteInfo note) {
		return B3StringUtils.linkBugKeysWithinLimitedLength(note.getContent());
	}

	public AuthorInfo getAuthor() {
		return authorInfo;
	}

	public String getRawCommitFullMessage() {
		// Unescaped text; getCommitFullMessage escapes the same text for use inside a JSON string.
		return commitFullMessage;
	}

	public String getCommitFullMessage() {
		return StringEscapeUtils.escapeJson(commitFullMessage);
	}

	public Integer getCommentsCount() {
		return commentsCount;
	}

	public int getMoreFilesCount() {
		return moreFilesCount;
	}

	public DiffEntry getDiffEntryByFileInfo(FileInfo fileInfo) {
		// Returns null when no diff entry was stored for the file's path.
		return diffs.get(fileInfo.getPath());
	}

	public HasLineCounts getMoreLinesCount() {
		return moreLinesCount;
	}

	public String getSmartCommitProcessingResult() {
		return smartCommitProcessingResult;
	}

	@Override
	public String getChangePath() {
		return changePath;
	}

	public String getRevisionLinkHtml() {
		return revisionLinkHtml;
	}

	public void setRevisionLinkHtml(String revisionLinkHtml) {
		this.revisionLinkHtml = revisionLinkHtml;
	}

    public String getGkCommitUrl() {
        return gkCommitUrl;
    }

    public boolean isGkEnabled() {
        return gkEnabled;
    }

    public String getGlCommitUrl() {
        return glCommitUrl;
    }

    public boolean isGlEnabled() {
        return glEnabled;
    }

	/**
	 * Subtract values for files from total.
	 */
	private static HasLineCounts calculateMoreLinesCount(final HasLineCounts totals, final Collection<? extends HasLineCounts> files) {
		// Starts from the commit totals and subtracts each listed file's counts, leaving what the
		// omitted files account for.
		long added = totals.getLinesAdded();
		long changed = totals.getLinesChanged();
		long deleted = totals.getLinesDeleted();

		for (final HasLineCounts file : files) {
			added -= file.getLinesAdded();
			changed -= file.getLinesChanged();
			deleted -= file.getLinesDeleted();
		}

		final SimpleLineCounts result = new SimpleLineCounts();
		result.setLinesAdded(added);
		result.setLinesChanged(changed);
		result.setLinesDeleted(deleted);

		return result;
	}

	/**
	 * HtmlSafe marks the result so Velocity does not HTML-escape this JSON.
	 */
	@HtmlSafe
	public String toObjectJson() {
		return GsonHolder.toJson(this);
	}
}
