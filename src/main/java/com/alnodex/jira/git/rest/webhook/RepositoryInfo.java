/*
 * Common shape of a parsed webhook body: the event name, repository id and three clone URLs,
 * filled by subclass deserialization and read on the reindex path.
 */
package com.alnodex.jira.git.rest.webhook;

import com.alnodex.jira.git.services.integration.IntegrationType;

import java.util.Set;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Unknown keys are ignored on reading and null fields are left out on writing, for this class and
 * its subclasses.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonAutoDetect
public abstract class RepositoryInfo {
    protected String event;
    protected String repositoryId;
    protected String gitHttpUrl;
    protected String gitSshUrl;
    protected String gitCloneUrl;

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getRepositoryId() {
        return repositoryId;
    }

    public String getGitHttpUrl() {
        return gitHttpUrl;
    }

    public String getGitSshUrl() {
        return gitSshUrl;
    }

    public String getGitCloneUrl() {
        return gitCloneUrl;
    }

    /**
     * The default accepts every event; subclasses narrow it and call back here when their event is
     * empty.
     */
    public boolean isSupportedEventType() {
        return true;
    }

    /**
     * Each subclass returns the integration types it maps; SimpleRepositoryInfo returns an empty
     * set.
     */
    public abstract Set<IntegrationType> getIntegrationType();
}
