/*
 * Extends RepositoryData with a collection of commits and a separate total count so both travel in
 * one JSON object. Jackson builds it through the annotated constructor, which maps each JSON
 * property name to a parameter and passes the repository fields on to the superclass, while
 * unknown properties are ignored. getTotal returns the number supplied by the caller, and getCount
 * counts only the commits actually held.
 */
package com.alnodex.jira.git.services.issuetabpanels.changes;

import com.alnodex.jira.git.services.integration.IntegrationType;
import com.alnodex.jira.git.services.weblinks.linkrenderer.WebLinkRenderer;

import java.util.Collection;
import java.util.Date;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class RepositoryDataWithCommits extends RepositoryData {
    private final Collection<RevisionData> commits;
    private final Integer total;

    @JsonCreator
    public RepositoryDataWithCommits(@JsonProperty("repoId") int repoId,
                    @JsonProperty("group") String group,
                    @JsonProperty("displayName") String displayName,
                    @JsonProperty("hosted") boolean isHosted,
                    @JsonProperty("indexing") boolean isIndexing,
                    @JsonProperty("diffEnabled") boolean isDiffEnabled,
                    @JsonProperty("gitViewerEnabled") boolean isGitViewerEnabled,
                    @JsonProperty("sourcesDiffViewEnabled") boolean isSourcesDiffViewEnabled,
                    @JsonProperty("linkRenderer") WebLinkRenderer linkRenderer,
                    @JsonProperty("lastIndexedDate") Date lastIndexedDate,
                    @JsonProperty("masterBranch") String masterBranch,
                    @JsonProperty("integrationType") IntegrationType integrationType,
                    @JsonProperty("origin") String origin,
                    @JsonProperty("commits") Collection<RevisionData> commits,
                    @JsonProperty("total") Integer total,
                    @JsonProperty("gkRepositoryUrl") String gkRepositoryUrl,
                    @JsonProperty("glRepositoryUrl") String glRepositoryUrl) {
        // The two URL arguments come last here, in the superclass's order, although in this
        // constructor they follow commits and total.
        super(repoId, group, displayName, isHosted, isIndexing, isDiffEnabled, isGitViewerEnabled, isSourcesDiffViewEnabled, linkRenderer, lastIndexedDate, masterBranch, integrationType, origin, gkRepositoryUrl, glRepositoryUrl);
        this.commits = commits;
        this.total = total;
    }

    public Collection<RevisionData> getCommits() {
        return commits;
    }

    public Integer getTotal() {
        return total;
    }

    /**
     * Differs from total when only a page of commits is held, for example 20 commits of a total of
     * 120 gives a count of 20; null when commits is null.
     */
    public Integer getCount() {
        return commits == null ? null : commits.size();
    }
}
