/*
 * Extends the Tag model with a git viewer flag and two tag URLs for the issue panel, and offers a
 * static helper that formats a date in the logged-in user's time zone. The full constructor
 * forwards the tag details to Tag with three Tag fields left null; the short one sets only the
 * name and the URLs.
 */
package com.alnodex.jira.git.rest.issuewebpanel;

import com.atlassian.jira.timezone.TimeZoneManager;
import com.alnodex.jira.git.rest.publicmodels.Tag;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(value= XmlAccessType.FIELD)
public class TagInfo extends Tag {
    /**
     * MMMMM gives the full month name; HH prints the 24-hour hour while a still appends the AM/PM
     * marker, and z the zone's short name.
     */
    private static final String TIME_PERFORMED_FORMAT = "MMMMM d, yyyy HH:mm:ss a z";

    private Boolean isGitViewerEnabled;
    private String gkTagUrl;
    private String glTagUrl;

    public TagInfo() {
    }

    public TagInfo(String name, String commitId, Integer repoId, String repoName, Boolean isGitViewerEnabled, String message, String committerName, String committerEmail,
                   String gkTagUrl, String glTagUrl)
    {
        super(name, commitId, repoId, repoName, null, null, null, message, committerName, committerEmail);

        this.isGitViewerEnabled = isGitViewerEnabled;
        this.gkTagUrl = gkTagUrl;
        this.glTagUrl = glTagUrl;
    }

    public TagInfo(String name, String gkTagUrl, String glTagUrl)
    {
        super(name, null, null, null, null, null, null, null, null, null);

        this.gkTagUrl = gkTagUrl;
        this.glTagUrl = glTagUrl;
    }

    public Boolean isIsGitViewerEnabled() {
        return isGitViewerEnabled;
    }

    public void setIsGitViewerEnabled(Boolean isGitViewerEnabled){
        this.isGitViewerEnabled = isGitViewerEnabled;
    }

    public static String getCreationDateFormatted(Date creationDate, TimeZoneManager timeZoneManager , Locale userLocale) {

        SimpleDateFormat sdf;
        // Built on every call because SimpleDateFormat is not thread-safe; month names and the
        // AM/PM marker follow userLocale.
        sdf = new SimpleDateFormat(TIME_PERFORMED_FORMAT, userLocale);
        // Without this the formatter would use the JVM's default time zone.
        sdf.setTimeZone(timeZoneManager.getLoggedInUserTimeZone());

        return sdf.format(creationDate);
    }

    public String getGkTagUrl() {
        return gkTagUrl;
    }
    public void setGkTagUrl(String gkTagUrl) { this.gkTagUrl = gkTagUrl; }

    public String getGlTagUrl() {
        return glTagUrl;
    }
    public void setGlTagUrl(String glTagUrl) { this.glTagUrl = glTagUrl; }
}
