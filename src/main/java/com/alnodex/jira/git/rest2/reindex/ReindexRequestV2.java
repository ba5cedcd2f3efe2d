/*
 * Jackson maps a JSON reindex request body onto the repoId and priority fields through the
 * setters, ignores unknown properties, and leaves null fields out when the object is serialized.
 */
package com.alnodex.jira.git.rest2.reindex;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@SuppressWarnings({"UnusedDeclaration"})
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ReindexRequestV2 {

	// Both fields are boxed, so an absent JSON property stays null; ReindexResourceV2 queues a
	// null priority as 24 and a null repoId as 0.
	private Integer repoId;
    private Integer priority;

    public Integer getRepoId() {
        return repoId;
    }

    public void setRepoId(Integer repoId) {
        this.repoId = repoId;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    @Override
    public String toString() {
        return "ReindexRequestV2(repoId=" + repoId + ", priority=" + priority + ")";
    }

}
