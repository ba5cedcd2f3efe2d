/*
 * Describes one entry in the browse listing: its path, display name and whether it is a directory.
 * Once setCommit has been called, it also holds the id, formatted time and linked short message of
 * the entry's last commit. Until then, those three commit fields stay null.
 */
package com.alnodex.jira.git.services.gitviewer.browse;

import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.alnodex.jira.git.utils.B3StringUtils;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.eclipse.jgit.revwalk.RevCommit;

@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class GitViewerFileInfo {
    @XmlElement
    private String path;
    
    @XmlElement
    private String name;
    
    /**
     * Serialised under the name "directory" rather than the field name.
     */
    @XmlElement(name="directory")
    private boolean isDirectory; 
    
    @XmlElement
    private String htmlCommitMessage;
    @XmlElement
    private String commitTimeIso;
    @XmlElement
    private String commitName;

    
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public boolean isDirectory() {
		return isDirectory;
	}

	public void setDirectory(boolean isDirectory) {
		this.isDirectory = isDirectory;
	}

	@HtmlSafe
	public String getHtmlCommitMessage() {
        return htmlCommitMessage;
    }
	
    /**
     * The caller supplies the formatted time; only the id and the message are read from the commit
     * here, so commit must not be null.
     */
    public void setCommit(RevCommit commit, String commitTimeIso) {
        this.commitTimeIso = commitTimeIso;
        this.commitName = commit.name();
        htmlCommitMessage = getLinkedLogMessageHtml(commit);
    }

    public String getCommitTimeIso() {
        return commitTimeIso;
    }

    public String getCommitName() {
        return commitName;
    }
    
    private String getLinkedLogMessageHtml(RevCommit revision){
        // Uses the commit's short message, not its full message.
        return B3StringUtils.linkBugKeysWithinLimitedLength(revision.getShortMessage());
    }
}
