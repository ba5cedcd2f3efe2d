/*
 * Maps an Azure DevOps or TFS service-hook body onto RepositoryInfo. It takes the event from
 * eventType and the repository id and remote URL from resource.repository, and it accepts only the
 * push and pull-request events listed.
 */
package com.alnodex.jira.git.rest.webhook;

import com.alnodex.jira.git.services.integration.IntegrationType;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonProperty;

//@formatter:off
//REQUEST BODY SCHEMA FOR Microsoft:
/*
{
    "subscriptionId": "00000000-0000-0000-0000-000000000000",
    "eventType": "git.pullrequest.merged",
    "publisherId": "tfs",
    "notificationId": 12,
    "resource": {
        "repository": {
            "id": "1d552883-5ff4-4a6d-8a2b-0835d1659996",
            ...
            "detailedUrl": "#_versionControl"
        },
        ...
    },
    ...
}
*/
//@formatter:on

public class MicrosoftRepositoryInfo extends RepositoryInfo {
    /**
     * Exact, case-sensitive event names; any other name is reported as unsupported.
     */
    private static final Set<String> SUPPORTED_MICROSOFT_WEB_HOOKS = Sets.newHashSet(
            "git.push",
            "git.pullrequest.created",
            "git.pullrequest.merged",
            "git.pullrequest.updated"
    );

    @Override
    @JsonProperty("eventType")
    public String getEvent() {
        return event;
    }

    @SuppressWarnings("unchecked")
    @JsonProperty("resource")
    private void mapResource(Map<String, Object> resource) {
        if (resource != null && resource.get("repository") != null) {
            Map<String, Object> repository = (Map<String, Object>) resource.get("repository");
            this.repositoryId = (String) repository.get("id");
            this.gitHttpUrl = (String) repository.get("remoteUrl");
        }
    }

    @Override
    public boolean isSupportedEventType() {
        if (StringUtils.isEmpty(this.event)) {
            return super.isSupportedEventType();
        }

        return SUPPORTED_MICROSOFT_WEB_HOOKS.contains(this.event);
    }

    @Override
    public Set<IntegrationType> getIntegrationType() {
        return Sets.immutableEnumSet(
                IntegrationType.AZURE,
                IntegrationType.AZURE_DEVOPS,
                IntegrationType.TFS_SERVER,
                IntegrationType.VSTS
        );
    }
}
