/*
 * Builds a small REST payload that describes a repository's status. buildRepoStatus copies the cls
 * and key values of the status type into a new instance. It then asks the status to render its own
 * title using the given date formatter, revision indexer and i18n helper, and stores the result.
 */
package com.alnodex.jira.git.rest;

import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.util.I18nHelper;
import com.alnodex.jira.git.services.gitmanager.RepositoryStatus;
import com.alnodex.jira.git.services.indexer.revisions.RevisionIndexer;

import javax.xml.bind.annotation.XmlElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * When JSON is read into this class, properties it does not declare are skipped instead of failing
 * deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RepoStatus {

    @XmlElement
    private String typeCls;

    @XmlElement
    private String typeKey;

    @XmlElement
    private String title;

    /**
     * status and its type must be non-null, because getType() is dereferenced twice. The title
     * text is built entirely by RepositoryStatus.buildStatusTitle.
     */
    public static RepoStatus buildRepoStatus(
            RepositoryStatus status,
            DateTimeFormatter formatter,
            RevisionIndexer revisionIndexer,
            I18nHelper i18nHelper
    ) {
        RepoStatus repoStatus = new RepoStatus();
        repoStatus.setTypeCls(status.getType().getCls());
        repoStatus.setTypeKey(status.getType().getKey());
        repoStatus.setTitle(status.buildStatusTitle(formatter, revisionIndexer, i18nHelper));
        return repoStatus;
    }

    public String getTypeCls() {
        return typeCls;
    }

    public void setTypeCls(String typeCls) {
        this.typeCls = typeCls;
    }

    public String getTypeKey() {
        return typeKey;
    }

    public void setTypeKey(String typeKey) {
        this.typeKey = typeKey;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
