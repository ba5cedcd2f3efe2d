/*
 * Immutable description of one repository as attached to a commit: identity, display name, feature
 * flags, indexing state, branch, remote URLs, link renderer and integration type. Jackson builds
 * it through the annotated constructor and writes it out through its public get and is methods.
 * Unknown properties are ignored on reading, so extra written fields do not fail deserialization.
 * One such field is repoIdInt, which the getRepoIdInt getter writes.
 */
package com.alnodex.jira.git.services.issuetabpanels.changes;

import com.alnodex.jira.git.services.integration.IntegrationType;
import com.alnodex.jira.git.services.weblinks.linkrenderer.NullLinkRenderer;
import com.alnodex.jira.git.services.weblinks.linkrenderer.WebLinkRenderer;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class RepositoryData {

    /**
     * Holds the decimal string of the int given to the constructor, so getRepoIdInt parses back
     * the same number.
     */
    private final String repoId;
    private final String group;
    private final String displayName;
    private final boolean indexing;
    private final boolean diffEnabled;
    private final boolean gitViewerEnabled;
    private final Date lastIndexedDate;
    private final String masterBranch;
    private final String origin;
    private final String gkRepositoryUrl;
    private final String glRepositoryUrl;

    /**
     * Kept out of JSON by the JsonIgnore on its getter; getLinkRendererName writes only its name.
     */
    private final WebLinkRenderer linkRenderer;
    private final boolean isHosted;
    private final boolean isSourcesDiffViewEnabled;
    
    private final IntegrationType integrationType;

    /**
     * The creator reads the flags under the bean names that the serialized getters write, so
     * isIndexing() is written and read as indexing and isHosted() as hosted.
     */
    @JsonCreator
    public RepositoryData(@JsonProperty("repoId") int repoId,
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
                          @JsonProperty("gkRepositoryUrl") String gkRepositoryUrl,
                          @JsonProperty("glRepositoryUrl") String glRepositoryUrl) {
        // The int id is stored as text, so 42 becomes the String 42. The tab panel's sorting reads
        // it back through getRepoIdInt.
        this.repoId = Integer.toString(repoId);
        this.group = group;
        this.displayName = displayName;
        this.indexing = isIndexing;
        this.diffEnabled = isDiffEnabled;
        this.gitViewerEnabled = isGitViewerEnabled;
        this.lastIndexedDate = lastIndexedDate;
        this.masterBranch = masterBranch;
        this.origin = origin;
        this.gkRepositoryUrl = gkRepositoryUrl;
        this.glRepositoryUrl = glRepositoryUrl;

        this.linkRenderer = linkRenderer;
        this.isHosted = isHosted;
        this.isSourcesDiffViewEnabled = isSourcesDiffViewEnabled;
        this.integrationType = integrationType;
    }

    public int getRepoIdInt() {
        // Parses the stored text. This cannot fail for objects built by the constructor, since the
        // text came from Integer.toString.
        return Integer.parseInt(getRepoId());
    }

    @JsonIgnore
    public WebLinkRenderer getLinkRenderer() {
        return linkRenderer;
    }

    public String getLinkRendererName() {
        // Without a renderer, the name is null rather than an exception.
        return linkRenderer == null ? null : linkRenderer.getName();
    }

    /**
     * A null renderer is not an instance of NullLinkRenderer, so it counts as having a renderer;
     * only a NullLinkRenderer gives false.
     */
    public boolean hasLinkRenderer() {
        return !(linkRenderer instanceof NullLinkRenderer);
    }

    public boolean isHosted() {
        return isHosted;
    }

    public boolean isSourcesDiffViewEnabled() {
        return isSourcesDiffViewEnabled;
    }
    
    public IntegrationType getIntegrationType() {
		return integrationType;
	}

    public String getRepoId() {
        return repoId;
    }

    public String getGroup() {
        return group;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isIndexing() {
        return indexing;
    }

    public boolean isDiffEnabled() {
        return diffEnabled;
    }

    public boolean isGitViewerEnabled() {
        return gitViewerEnabled;
    }

    public Date getLastIndexedDate() {
        return lastIndexedDate;
    }

    public String getMasterBranch() {
        return masterBranch;
    }

    public String getOrigin() {
        return origin;
    }

    public String getGkRepositoryUrl() {
		return gkRepositoryUrl;
	}
    
    public String getGlRepositoryUrl() {
		return glRepositoryUrl;
	}
}
