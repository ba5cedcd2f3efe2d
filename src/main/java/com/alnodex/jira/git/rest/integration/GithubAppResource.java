/*
 * Admin-only JAX-RS endpoints for setting up and controlling a GitHub App integration. The PUT
 * endpoint checks a JSON request and records a pending app creation through GithubAppDao. It
 * returns the settings-page URL plus a manifest built around the secret the DAO hands back. The
 * two POST endpoints suspend or unsuspend an app's installation through one shared helper. That
 * helper finds the first aggregated git manager whose GitHub app ID matches and runs the action
 * only once that manager has an installation ID.
 */
package com.alnodex.jira.git.rest.integration;

import com.alnodex.jira.git.ao.dao.GithubAppDao;
import com.alnodex.jira.git.exceptions.AccessDeniedException;
import com.alnodex.jira.git.exceptions.external.NoSuchGithubAppException;
import com.alnodex.jira.git.exceptions.external.NoSuchInstallationGithubAppException;
import com.alnodex.jira.git.exceptions.params.MissingRequiredParameterException;
import com.alnodex.jira.git.exceptions.params.WrongParameterValueException;
import com.alnodex.jira.git.exceptions.repository.InvalidOriginException;
import com.alnodex.jira.git.services.gitmanager.AggregatedGitManager;
import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.RefSpecProperties;
import com.alnodex.jira.git.services.integration.IntegrationType;
import org.github.api.GithubAppManifest;
import org.github.api.GithubClient;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST resource used to proxy manifest call for github apps
 */
@Path("/github-apps")
@Consumes({MediaType.APPLICATION_JSON})
@Produces(MediaType.APPLICATION_JSON)
public class GithubAppResource {
    private static final Logger log = LoggerFactory.getLogger(GithubAppResource.class);
    // Shared mapper used only by parseRefSpecProps to read the request into RefSpecProperties and
    // write it back as a string.
    private static final ObjectMapper om = new ObjectMapper();

    private final GithubAppDao gitHubAppDao;
    private final MultipleGitRepositoryManager gitRepositoryManager;
    private final GitPluginPermissionManager permissionManager;
    private final GithubClient githubClient;

    public GithubAppResource(GithubAppDao gitHubAppDao, MultipleGitRepositoryManager gitRepositoryManager,
                             GitPluginPermissionManager permissionManager) {
        this.gitHubAppDao = gitHubAppDao;
        this.gitRepositoryManager = gitRepositoryManager;
        this.permissionManager = permissionManager;
        // Built here with this class's logger rather than passed in; used only to look up the host
        // version that goes into the manifest.
        this.githubClient = new GithubClient(log);
    }

    /**
     * @param json is a JSON object describing manifest data
     * @param request is the current HTTP request
     * @return a manifest to configure a GitHub App
     */
    @PUT
    public Map<String, Object> intentToCreateNewGHApp(JsonNode json,
                                                      @Context HttpServletRequest request) {
        // The admin check runs before the body is read, so a non-admin gets AccessDeniedException
        // whatever the payload holds.
        if (!permissionManager.hasAdminAccess()) throw new AccessDeniedException();

        // The type text must match an IntegrationType constant name exactly, and only GitHub App
        // types get past the next check.
        final IntegrationType type = IntegrationType.valueOf(json.get("type").asText());
        if (!IntegrationType.isGitHubApp(type)) throw new WrongParameterValueException("git.error.parameter.value.not.supported", "type");

        // path() yields a missing node whose text is empty rather than null, so an absent org
        // reaches the blank check and is reported as a missing parameter.
        String selectedOrg = json.path("org").asText();
        if (StringUtils.isBlank(selectedOrg)) throw new MissingRequiredParameterException("org");

        JsonNode originNode = json.get("origin");
        // An absent or JSON-null origin falls back to the public GitHub API; the value is only
        // checked to parse as a URL and is not contacted here.
        String hostUrl = originNode != null && !originNode.isNull() ? originNode.asText() : "https://api.github.com";
        try {
            new URL(hostUrl);
        } catch (MalformedURLException e) {
            throw new InvalidOriginException(hostUrl);
        }
        // RefSpec parsing comes before the DAO call, so a bad refSpec throws before any pending
        // app record is created.
        String refSpecJson = parseRefSpecProps(json);

        log.debug("intentToCreateNewGHApp with info: '{}'", json);
        String projectMappingJson = json.get("mappedData").toString();
        String apiFilter = json.get("apiFilter").asText();
        String jiraBaseUrl = json.get("jiraBaseUrl").asText();
        // The returned secret is used twice below: as the state query parameter of the URL and as
        // an argument to the manifest builder.
        String secret = this.gitHubAppDao.intentGithubAppCreation(type, hostUrl, selectedOrg, apiFilter, refSpecJson, projectMappingJson);
        Map<String, Object> response = new HashMap<>();
        try {
            // The HTML base is joined by plain concatenation: a base B and org acme give B
            // followed by organizations/acme/settings/apps/new?state= and the secret. If no HTML
            // URL can be derived, the url key is left out and the manifest is still returned.
            String url = GithubClient.getHtmlUrlFromOrigin(hostUrl);
            response.put("url", url + "organizations/" + selectedOrg +"/settings/apps/new?state=" + secret);
        } catch (MalformedURLException ignored) {}

        // The version reported for hostUrl picks the manifest variant built by GithubAppManifest.
        String version = this.githubClient.githubEntVersion(hostUrl);
        response.put("manifest", GithubAppManifest.createManifestFor(version, jiraBaseUrl, secret));

        return response;
    }

    /**
     * Suspend a GH app installation synchronously
     *
     * @param appId The GH app ID
     */
    @POST
    @Path("/{appId}/suspend")
    public void suspendAppInstallation(@PathParam("appId") Long appId) {
        log.debug("suspendAppInstallation for appId={}", appId);
        findAggregatedManagerAndPerformAdminAction(appId, AggregatedGitManager::suspendGithubAppInstallation);
    }

    /**
     * Unsuspend a GH app installation synchronously
     *
     * @param appId The GH app ID
     */
    @POST
    @Path("/{appId}/unsuspend")
    public void unsuspendAppInstallation(@PathParam("appId") Long appId) {
        log.debug("unsuspendAppInstallation for appId={}", appId);
        findAggregatedManagerAndPerformAdminAction(appId, AggregatedGitManager::unsuspendGithubAppInstallation);
    }

    // Checks run in this order: admin access, appId present, a manager with that app ID, an
    // installation on it. The first that fails throws, and the action runs only when all four
    // pass.
    private void findAggregatedManagerAndPerformAdminAction(Long appId, Consumer<? super AggregatedGitManager> consumer) {
        if (!permissionManager.hasAdminAccess()) throw new AccessDeniedException();
        if (null == appId) throw new MissingRequiredParameterException("appId");

        // Several managers may share one app ID; only the first in stream order is acted on.
        AggregatedGitManager gitManager = gitRepositoryManager.getAggregatedGitManager(GitManager::getGithubAppId, Predicate.isEqual(appId))
                .findFirst()
                .orElseThrow(() -> new NoSuchGithubAppException(appId));
        // A matching manager without an installation ID gets its own exception, distinct from an
        // unknown app ID.
        if (null == gitManager.getGithubAppInstallationId()) throw new NoSuchInstallationGithubAppException(appId);
        consumer.accept(gitManager);
    }

    // Reads the whole request body into RefSpecProperties and writes it back out, so the stored
    // string holds only what that class serializes. Any IOException is logged and reported as a
    // wrong refSpec value.
    private String parseRefSpecProps(JsonNode json) {
        try {
            return om.writeValueAsString(om.readValue(json, RefSpecProperties.class));
        } catch (IOException e) {
            log.error("Something went wrong with refSpec properties during initializing github app integration", e);
            throw new WrongParameterValueException("refSpec");
        }
    }

}
