/*
 * Serves the admin REST endpoint for creating, updating, reading, listing and deleting aggregated
 * Git integrations, plus a per-project check of which merge-request groupings a project can use.
 * Each write call checks admin access and resolves the integration type. It then runs a chain of
 * validators that may rewrite the incoming request (credentials, origin, ref-spec defaults). Only
 * then is the request turned into ExternalServiceProperties, ProjectMappingData and GProperties
 * for MultipleGitRepositoryManager. Because the validators mutate the request, their order
 * matters: later steps read the rewritten values. Every read converts managers through
 * transformToRepository, which adds project mapping ids and clears repository-only fields.
 */
package com.alnodex.jira.git.rest.integration;

import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.alnodex.jira.git.action.NumberValidationUtil;
import com.alnodex.jira.git.exceptions.AccessDeniedException;
import com.alnodex.jira.git.exceptions.GitPluginBarrierException;
import com.alnodex.jira.git.exceptions.NoSuchProjectException;
import com.alnodex.jira.git.exceptions.params.MissingRequiredParameterException;
import com.alnodex.jira.git.exceptions.params.WrongParameterValueException;
import com.alnodex.jira.git.exceptions.repository.InvalidProjectMappingException;
import com.alnodex.jira.git.exceptions.repository.InvalidRootException;
import com.alnodex.jira.git.exceptions.repository.NoSuchRepoException;
import com.alnodex.jira.git.rest.BaseResource;
import com.alnodex.jira.git.rest.DefaultRestResponse;
import com.alnodex.jira.git.rest.PaginatedResponse;
import com.alnodex.jira.git.rest.publicmodels.Repository;
import com.alnodex.jira.git.rest.repository.ProjectMappingData;
import com.alnodex.jira.git.services.gitmanager.AggregatedGitManager;
import com.alnodex.jira.git.services.gitmanager.GitManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.RefSpecProperties;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.integration.ExternalServiceFactory;
import com.alnodex.jira.git.services.integration.IntegrationPropertiesHolder;
import com.alnodex.jira.git.services.integration.IntegrationType;
import com.alnodex.jira.git.services.integration.IntegrationType.MergeRequestGroupingKey;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.props.GProperties;
import com.alnodex.jira.git.services.props.GitProperties;
import com.alnodex.jira.git.services.props.GitPropertyKey;
import com.alnodex.jira.git.utils.EncryptedString;
import com.alnodex.jira.git.utils.PaginationUtils;
import com.alnodex.jira.git.utils.ValidationUtil;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

@Path("/integration")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class IntegrationResource extends BaseResource {

	/**
	 * Holds every Git manager: it looks them up by id and receives each add, update and removal
	 * made here.
	 */
	private final MultipleGitRepositoryManager repositoryManager;
	private final GitPluginPermissionManager permissionManager;
	/**
	 * Maps the raw type string from a request to an IntegrationType; getType turns any failure
	 * from this lookup into a parameter error.
	 */
	private final IntegrationPropertiesHolder integrationPropertiesHolder;
	private final ValidationUtil validationUtil;
	private final ProjectService projectService;

	/**
	 * Fixed origins for cloud-hosted types. validateOrigin fills an empty request origin with one
	 * of these; otherwise it requires a case-insensitive match after stripping one trailing slash.
	 */
	public static final String GITLAB_ORIGIN = "https://gitlab.com";
	public static final String GITHUB_ORIGIN = "https://api.github.com";
	public static final String AZURE_ORIGIN = "https://dev.azure.com";
	public static final String VSTS_ORIGIN = "https://visualstudio.com";
	/**
	 * Null for AWS, so an empty origin stays null, while any non-empty origin fails
	 * equalsIgnoreCase against null and is rejected.
	 */
	private static final String AWS_ORIGIN = null;

	public IntegrationResource(MultipleGitRepositoryManager repositoryManager,
							   GitPluginPermissionManager permissionManager,
							   IntegrationPropertiesHolder integrationPropertiesHolder,
							   ValidationUtil validationUtil,
							   ProjectService projectService) {
		this.repositoryManager = repositoryManager;
		this.permissionManager = permissionManager;
		this.integrationPropertiesHolder = integrationPropertiesHolder;
		this.validationUtil = validationUtil;
		this.projectService = projectService;
	}

	@POST
	public Response restCreateAggregatedRepository(IntegrationRestRequest request) {
		// All checks happen in createAggregatedRepository; this only wraps the result as success
		// plus integration.
		Repository newIntegration = createAggregatedRepository(request);
		return toResponse(newIntegration);
	}

	public Repository createAggregatedRepository(IntegrationRestRequest request) {
		// Non-admins are refused before any parsing or validation runs.
		if (!permissionManager.hasAdminAccess()) throw new AccessDeniedException();
		IntegrationType type = getType(request.getType());
		// On creation the type is mandatory: a null type string yields null from getType, while an
		// unknown string already throws there.
		if (type == null) throw new MissingRequiredParameterException("type");
		// GitHub App types end the request with GitPluginBarrierException before any validation.
		knockOffRequestForGithubApp(type);
		validateInputParameters(request, type, true);
		// May rewrite the request (clearing username and password, moving a PAT into the password,
		// defaulting username or TFS collection), so it must run before props are built from the
		// request.
		validateCredentials(type, request);
		// No previous origin exists on creation, so for FILESPACE only the request's own origin is
		// checked; for hosted types this fills or normalises request.origin.
		validateOrigin(request, type, null);
		// Rejects the request with every project id that validationUtil reports as invalid.
		validateProjects(request.getProjectMappingIds());

		// Turns null notes and changes into the GitPropertyKey defaults, so the values passed just
		// below are non-null.
		fillRefSpecDefaultValues(request);
		// Heads and tags take their defaults here; only notes, changes and the custom spec come
		// from the request.
		RefSpecProperties refSpecProperties = new RefSpecProperties(
				GitPropertyKey.GIT_REF_SPEC_HEADS.getDefaultBooleanValue(),
				GitPropertyKey.GIT_REF_SPEC_TAGS.getDefaultBooleanValue(),
				request.getRefSpecNotes(),
				request.getRefSpecChanges(),
				request.getRefSpecCustom()
		);
		validateRefSpec(validationUtil, refSpecProperties);

		// Secrets (PEM, client and webhook secrets, password, PAT) are wrapped in EncryptedString.
		// The other fields are passed as read, after the rewrites made by validateCredentials and
		// validateOrigin.
		ExternalServiceFactory.ExternalServiceProperties props = new ExternalServiceFactory.ExternalServiceProperties(
				type,
				request.getOrigin(),
				request.getGithubAppId(),
				request.getGithubAppSecret(),
				new EncryptedString(request.getGithubAppPem()),
				request.getGithubAppName(),
				request.getGithubAppHtmlUrl(),
				request.getGithubAppInstallationId(),
				request.getGithubAppSuspended(),
				request.getGithubAppOrg(),
				request.getGithubAppSlug(),
				request.getGithubAppClientId(),
				new EncryptedString(request.getGithubAppClientSecret()),
				new EncryptedString(request.getGithubAppWebhookSecret()),
				request.getUsername(),
				new EncryptedString(request.getPassword()),
				new EncryptedString(request.getPat()),
				request.getDisableSslVerification(),
				request.getApiPath(),
				request.getApiFilter(),
				request.getFolderDepth(),
				request.getTfsCollection(),
				request.getAwsRegion(),
				request.getTrustFolderStat()
		);

		// Resolves the global flag and project ids; see toProjectMappingData for how an explicit
		// global overrides listed projects.
		ProjectMappingData projectMappingData = toProjectMappingData(request);
		// The manager is created with connection, mapping and ref-spec settings first; the display
		// and behaviour settings follow through update.
		AggregatedGitManager aggregatedManager = repositoryManager.addAggregatedManager(props, projectMappingData, refSpecProperties);

		// Builds properties from the non-null request fields only, plus the installation id, which
		// is copied even when null.
		GProperties gProperties = toGProperties(type, request);
		aggregatedManager.update(gProperties);

		return transformToRepository(aggregatedManager);
	}

	@PUT
	@Path("{id}")
	public Response restUpdateAggregatedRepository(@PathParam("id") final Integer id, IntegrationRestRequest request) {
		Repository updatedIntegration = updateAggregatedRepository(id, request);
		return toResponse(updatedIntegration);
	}

	/**
	 * Unlike creation, every field is optional. A missing type falls back to the stored one, and
	 * missing ref-spec notes, changes or custom spec fall back to the manager's current values.
	 */
	public Repository updateAggregatedRepository(final Integer id, IntegrationRestRequest request) {
		if (!permissionManager.hasAdminAccess()) throw new AccessDeniedException();
		// Throws NoSuchRepoException for an unknown id and WrongParameterValueException when the
		// id belongs to a manager that is not aggregated.
		AggregatedGitManager aggregatedManager = getIntegrationById(id);

		IntegrationType type = getType(request.getType());
		if (type == null) {
			type = aggregatedManager.getIntegrationType();
		}
		// The stored type is checked too, so an existing GitHub App integration cannot be updated
		// through this call either.
		knockOffRequestForGithubApp(type);
		// Credentials are not passed through validateCredentials on update, so username, password
		// and PAT go on as sent.
		validateInputParameters(request, type, false);

		validateProjects(request.getProjectMappingIds());

		// The stored origin is passed so that a FILESPACE update without an origin re-validates
		// the existing folder root; hosted types still get request.origin filled or normalised.
		validateOrigin(request, type, aggregatedManager.getOrigin());

		// Example: a request with refSpecNotes null and refSpecCustom blank keeps the manager's
		// stored notes flag and custom spec, while a non-null refSpecChanges replaces the stored
		// value.
		RefSpecProperties refSpecProperties = new RefSpecProperties(
				GitPropertyKey.GIT_REF_SPEC_HEADS.getDefaultBooleanValue(),
				GitPropertyKey.GIT_REF_SPEC_TAGS.getDefaultBooleanValue(),
				request.getRefSpecNotes() == null ? aggregatedManager.isRefSpecNotes() : request.getRefSpecNotes(),
				request.getRefSpecChanges() == null ? aggregatedManager.isRefSpecChanges() : request.getRefSpecChanges(),
				StringUtils.isBlank(request.getRefSpecCustom()) ? aggregatedManager.getRefSpecCustom() : request.getRefSpecCustom()
		);
		validateRefSpec(validationUtil, refSpecProperties);
		// The three-argument toGProperties copies every request field, nulls included. When global
		// is true it sets request.projectMappingIds to an empty set, which the next line then
		// reads.
		GProperties properties = toGProperties(type, request, refSpecProperties);
		// Project ids are read after toGProperties so that they reflect its global handling.
		repositoryManager.updateRepository(id, properties, request.getProjectMappingIds());

		return transformToRepository(aggregatedManager);
	}

	@GET
	@Path("{id}")
	public Response restGetIntegration(@PathParam("id") Integer id) {
		Repository integration = getIntegration(id);
		return toResponse(integration);
	}

	public Repository getIntegration(Integer id) {
		// A null id is rejected before the permission check, so even a non-admin caller gets the
		// missing-parameter error for it.
		if (null == id) throw new MissingRequiredParameterException("id");
		if (!permissionManager.hasAdminAccess()) throw new AccessDeniedException();

		AggregatedGitManager aggregatedManager = getIntegrationById(id);

		if (!permissionManager.hasAdminAccess() && !permissionManager.hasReadAccessByAggregatedGitManager(aggregatedManager, permissionManager.getCurrentUser())) {
			throw new AccessDeniedException();
		}

		return transformToRepository(aggregatedManager);
	}

	@GET
	public Response restGetIntegrations(@QueryParam("offset") Integer offset, @QueryParam("limit") Integer limit) {
		// A null result means no pagination was asked for; the response then carries the plain
		// list under "integrations" instead of the paginated object.
		PaginationUtils.PaginationParameters paginationParameters = PaginationUtils.checkPaginationRequired(offset, limit, validationUtil);
		PaginatedResponse<Repository> result = getIntegrations(paginationParameters);
		return paginationParameters != null ? Response.ok(result).build() :
				Response.ok(ImmutableMap.of("success", Boolean.TRUE, "integrations", result.getItems())).build();
	}

	/**
	 * Keeps only the managers the current user may read, then either returns the requested slice
	 * or wraps them all in a single page.
	 */
	public PaginatedResponse<Repository> getIntegrations(PaginationUtils.PaginationParameters paginationParameters) {
		Collection<AggregatedGitManager> aggregatedGitManagerList = repositoryManager.getAggregatedGitManagerList();
		// Removal goes through the iterator, which lets entries be dropped during the walk over
		// the collection returned by getAggregatedGitManagerList.
		Iterator<AggregatedGitManager> iter = aggregatedGitManagerList.iterator();
		while (iter.hasNext()) {
			try {
				AggregatedGitManager aggregatedManager = iter.next();
				// Admins keep every entry; other users keep only managers they have read access
				// to.
				if (!permissionManager.hasAdminAccess() && !permissionManager.hasReadAccessByAggregatedGitManager(aggregatedManager, permissionManager.getCurrentUser())) {
					iter.remove();
				}
			} catch (Exception ignored) {
				// A failing permission check drops that entry rather than failing the whole
				// listing.
				iter.remove();
			}
		}

		if (paginationParameters != null) {
			// The total is the filtered size before paging; only the requested slice is
			// transformed into Repository objects.
			return PaginationUtils.createPaginationResponseObject(
					aggregatedGitManagerList.size(),
					paginationParameters.getOffset(),
					paginationParameters.getLimit(),
					"integrations",
					PaginationUtils.paginateCollectionIfNeeded(aggregatedGitManagerList, paginationParameters)
							.stream()
							.map(this::transformToRepository)
							.collect(Collectors.toList())
			);
		} else {
			Collection<Repository> result = aggregatedGitManagerList.stream()
					.map(this::transformToRepository)
					.collect(Collectors.toList());
			// Unpaged result: one page from offset 0 with no effective limit. restGetIntegrations
			// reads only getItems from it.
			return PaginationUtils.createPaginationResponseObject(result.size(), 0, Integer.MAX_VALUE, "any", result);
		}
	}

	@DELETE
	@Path("{id}")
	public Response restDeleteIntegration(@PathParam("id") Integer id, @QueryParam("deleteFiles") Boolean deleteFiles, @QueryParam("sync") Boolean doSync) {
		// Answers with a DefaultRestResponse once removal returns; nothing about the removed
		// integration is echoed.
		deleteIntegration(id, deleteFiles, doSync);
		return Response.ok(new DefaultRestResponse()).build();
	}

	public void deleteIntegration(Integer id, Boolean deleteFiles, Boolean doSync) {
		// Null ids and non-admins are rejected; getIntegrationById then makes sure the id names an
		// aggregated integration before removal.
		if (null == id) throw new MissingRequiredParameterException("id");
		if (!permissionManager.hasAdminAccess()) throw new AccessDeniedException();

		getIntegrationById(id);
		// A null deleteFiles counts as false; doSync is passed on as given, null included.
		repositoryManager.removeRepository(id, Boolean.TRUE.equals(deleteFiles), doSync);
	}

	@GET
	@Path("api/groups")
	public Response getApiGroups(@QueryParam("projectKey") String projectKey) {
		if (StringUtils.isBlank(projectKey)) {
			throw new MissingRequiredParameterException("projectKey");
		}

		// EnumMap keyed by grouping; a key stays absent or false until some integration of that
		// grouping is found to serve the project.
		Map<MergeRequestGroupingKey, Boolean> result = new EnumMap<>(MergeRequestGroupingKey.class);
		// An unresolvable key throws NoSuchProjectException. Without read access the map stays
		// empty, and both flags come back false.
		Project project = getProjectByKey(projectKey, permissionManager.getCurrentUser());
		if (project != null && permissionManager.hasReadAccessByProject(project, permissionManager.getCurrentUser())) {
			Collection<AggregatedGitManager> aggregateRepos = repositoryManager.getAggregatedGitManagerList();

			for (AggregatedGitManager aggregatedManager : aggregateRepos) {
				if (isGitManagerEnabled(aggregatedManager)) {
					IntegrationType integrationType = aggregatedManager.getIntegrationType();
					// A grouping already true is skipped, so later integrations of the same
					// grouping cannot reset it to false, while one still false can be upgraded.
					// Types with no grouping key are ignored.
					if (integrationType != null && integrationType.transformToGroupingKey() != null && result.getOrDefault(integrationType.transformToGroupingKey(), Boolean.FALSE).equals(Boolean.FALSE)) {
						result.put(integrationType.transformToGroupingKey(), hasMappedProjectsForIntegration(project.getId(), aggregatedManager));
					}
				}
				// stop once every grouping key is already enabled
				if (result.values().stream().filter(Boolean.TRUE::equals).count() == MergeRequestGroupingKey.values().length) {
					break;
				}
			}
		}

		// Absent keys default to false, so a project with no qualifying integration gets both
		// flags false.
		return Response.ok(ImmutableMap.of("success", Boolean.TRUE,
				"pullRequestEnabled", result.getOrDefault(MergeRequestGroupingKey.PULL_REQUESTS_GROUP, Boolean.FALSE),
				"mergeRequestEnabled", result.getOrDefault(MergeRequestGroupingKey.MERGE_REQUESTS_GROUP, Boolean.FALSE)))
				.build();
	}

	/**
	 * Checks and normalises credentials per type, mutating the request; types not listed in the
	 * switch pass unchanged.
	 */
	private void validateCredentials(IntegrationType type, IntegrationRestRequest request) {
		switch (type) {
			case GITLAB:
			case GITLAB_SERVER:
				// GitLab types use only a PAT: username and password are cleared before the PAT
				// check, so any that were sent are discarded.
				request.setUsername(null);
				request.initPassword(null);
				if (StringUtils.isEmpty(request.getPat())) {
					throw new MissingRequiredParameterException("pat");
				}
				break;
			case GITLAB_SERVER_LEGACY:
			case GITHUB:
			case GITHUB_SERVER:
				// At least one of PAT, username or password must be present.
				if (StringUtils.isEmpty(request.getPat()) && StringUtils.isEmpty(request.getUsername()) && StringUtils.isEmpty(request.getPassword())) {
					throw new MissingRequiredParameterException("username/password or pat");
				}

				// The PAT takes the password slot and the pat field is cleared. Example: pat set
				// and username empty gives username "all", password equal to the former PAT, and
				// pat null.
				if (!StringUtils.isEmpty(request.getPat())) {
					if (StringUtils.isEmpty(request.getUsername())) {
						request.setUsername("all");
					}
					request.initPassword(request.getPat());
					request.initPat(null);
				} else {
					// Without a PAT both username and password are required, and a missing
					// username is reported first.
					if (StringUtils.isEmpty(request.getUsername())) {
						throw new MissingRequiredParameterException("username");
					} else if (StringUtils.isEmpty(request.getPassword())) {
						throw new MissingRequiredParameterException("password");
					}
				}
				break;
			case AZURE_DEVOPS:
			case TFS_SERVER:
				if (StringUtils.isEmpty(request.getPat()) && StringUtils.isEmpty(request.getUsername()) && StringUtils.isEmpty(request.getPassword())) {
					throw new MissingRequiredParameterException("username/password or pat");
				}
				// Unlike the GitHub branch, the PAT stays in pat and password is left as sent;
				// only the username default is applied.
				if (!StringUtils.isEmpty(request.getPat())) {
					if (StringUtils.isEmpty(request.getUsername())) {
						request.setUsername("all");
					}
				} else {
					if (StringUtils.isEmpty(request.getUsername())) {
						throw new MissingRequiredParameterException("username");
					} else if (StringUtils.isEmpty(request.getPassword())) {
						throw new MissingRequiredParameterException("password");
					}
				}
				break;
			case AZURE:
			case VSTS:
				// A PAT is required here, while username is optional and defaults to "all".
				if (StringUtils.isEmpty(request.getUsername())) {
					request.setUsername("all");
				}

				if (StringUtils.isEmpty(request.getPat())) {
					throw new MissingRequiredParameterException("pat");
				}

				// Only VSTS gets a default collection name when none is given.
				if (type == IntegrationType.VSTS && StringUtils.isEmpty(request.getTfsCollection())) {
					request.setTfsCollection("DefaultCollection");
				}
				break;
			case AWS:
				// AWS needs username, password and region; the checks run in that order and report
				// the first one missing.
				if (StringUtils.isEmpty(request.getUsername())) {
					throw new MissingRequiredParameterException("username (access key ID)");
				} else if (StringUtils.isEmpty(request.getPassword())) {
					throw new MissingRequiredParameterException("password (secret access key)");
				} else if (StringUtils.isEmpty(request.getAwsRegion())) {
					throw new MissingRequiredParameterException("awsRegion");
				}
				break;
			case GERRIT:
				if (StringUtils.isEmpty(request.getUsername())) {
					throw new MissingRequiredParameterException("username");
				} else if (StringUtils.isEmpty(request.getPassword())) {
					throw new MissingRequiredParameterException("password");
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Each flag takes the request value or its GitPropertyKey default. A non-empty id list with
	 * global unset forces global false and keeps the ids. With global true the result has no ids.
	 * An empty or null list also yields no ids, and the flag stays as set above. Example: ids {10,
	 * 11} with global null gives global false and ids [10, 11]; the same ids with global true give
	 * global true and no ids.
	 */
	private ProjectMappingData toProjectMappingData(IntegrationRequest request) {
		ProjectMappingData projectMappingData = new ProjectMappingData();
		projectMappingData.setGlobal(request.getGlobal() != null ? request.getGlobal() : GitPropertyKey.GIT_REPOSITORY_GLOBAL.getDefaultBooleanValue());
		projectMappingData.setRequireUserPat(request.getRequireUserPat() != null ? request.getRequireUserPat() : GitPropertyKey.GIT_INTEGRATION_REQUIRE_USER_PAT.getDefaultBooleanValue());
		projectMappingData.setGitViewerEnabled(request.getGitViewerEnabled() != null ? request.getGitViewerEnabled() : GitPropertyKey.GIT_VIEWER_ENABLED.getDefaultBooleanValue());
		projectMappingData.setSmartCommitsEnabled(request.getSmartCommitsEnabled() != null ? request.getSmartCommitsEnabled() : GitPropertyKey.GIT_REPOSITORY_SMARTCOMMITS_ENABLED.getDefaultBooleanValue());
		projectMappingData.setSourcesDiffViewEnabled(request.getSourcesDiffViewEnabled() != null ? request.getSourcesDiffViewEnabled() : GitPropertyKey.GIT_SOURCES_DIFF_VIEW_ENABLED.getDefaultBooleanValue());

		if (null != request.getProjectMappingIds() && !request.getProjectMappingIds().isEmpty()) {
			if (request.getGlobal() == null) {
				projectMappingData.setGlobal(false);
				projectMappingData.setProjectsIds(request.getProjectMappingIds().toArray(new Long[0]));
			} else {
				projectMappingData.setGlobal(request.getGlobal());
				projectMappingData.setProjectsIds(request.getGlobal() ? new Long[0] : request.getProjectMappingIds().toArray(new Long[0]));
			}
		} else {
			projectMappingData.setProjectsIds(new Long[0]);
		}
		return projectMappingData;
	}

	/**
	 * Wraps one integration under "integration" with success true; used by create, update and
	 * single get.
	 */
	private Response toResponse(Repository integration) {
		return Response.ok(ImmutableMap.of("success", Boolean.TRUE, "integration", integration)).build();
	}

	/**
	 * Global integrations report an empty id set; others take their ids from the manager's project
	 * mapping. Hosted, enableFetches, commitsValidationRequired and showAllTags are set to null on
	 * every integration returned.
	 */
	private Repository transformToRepository(GitManager gitManager) {
		Repository repository = Repository.toRepositoryTransformer(repositoryManager).apply(gitManager);
		Set<Long> ids = Boolean.TRUE.equals(repository.isGlobal()) ? Collections.emptySet() : repositoryManager.getMappingProjectsForRepository(repository.getId());
		repository.setProjectMappingIds(ids);
		repository.setHosted(null);
		repository.setEnableFetches(null);
		repository.setCommitsValidationRequired(null);
		repository.setShowAllTags(null);
		return repository;
	}

	/**
	 * Creation variant: copies only non-null fields, so unset ones keep whatever new
	 * GitProperties(false) holds. Ref specs, folder depth, the global flag and GitHub App secrets
	 * are not set here; they reach the manager through props, projectMappingData and
	 * refSpecProperties instead.
	 */
	private GProperties toGProperties(IntegrationType type, IntegrationRequest request) {
		GProperties properties = new GitProperties(false);

		if (null != request.getGroup()) {
			properties.setGroupName(request.getGroup());
		}
		if (null != request.getDisplayName()) {
			properties.setDisplayName(request.getDisplayName());
		}
		if (null != request.getOrigin()) {
			properties.setOrigin(request.getOrigin());
		}
		if (null != request.getDisabled()) {
			properties.setDisabled(request.getDisabled());
		}
		if (null != request.getSendCommitEmails()) {
			properties.setSendCommitEmails(request.getSendCommitEmails());
		}
		if (null != request.getMaxMinsToCommitEmail()) {
			properties.setMaxMinsToCommitEmail(request.getMaxMinsToCommitEmail());
		}
		if (type != null) {
			properties.setIntegrationType(type);
		}

		if (request.getUsername() != null) {
			properties.setUsername(request.getUsername());
		}

		if (request.getPassword() != null) {
			properties.setEncryptedPassword(new EncryptedString(request.getPassword()));
		}

		if (request.getPat() != null) {
			properties.setEncryptedPat(new EncryptedString(request.getPat()));
		}

		if (request.getDisableSslVerification() != null) {
			properties.setDisableSslVerification(request.getDisableSslVerification());
		}
		if (null != request.getApiPath()) {
			properties.setApiPath(request.getApiPath());
		}
		if (null != request.getApiFilter()) {
			properties.setApiFilter(request.getApiFilter());
		}
		if (request.getTfsCollection() != null) {
			properties.setTfsCollection(request.getTfsCollection());
		}

		if (request.getAwsRegion() != null) {
			properties.setAwsRegion(request.getAwsRegion());
		}

		if (request.getRevisionIndexing() != null) {
			properties.setRevisionIndexing(request.getRevisionIndexing());
		}
		if (null != request.getTagsFilter()) {
			properties.setTagsFilter(request.getTagsFilter());
		}
		if (null != request.getPrHideFilter()) {
			properties.setPrHideFilter(request.getPrHideFilter());
		}

		// The installation id is the one field copied here even when null.
		properties.setGithubAppInstallationId(request.getGithubAppInstallationId());

		return properties;
	}

	/**
	 * Update variant: every field is copied as sent, null included, and the init date is set to
	 * null. Unlike the creation variant, it also carries ref specs, folder depth, mapping flags
	 * and all GitHub App fields.
	 */
	private GProperties toGProperties(IntegrationType type, IntegrationRestRequest request, RefSpecProperties refSpecProperties) {
		GProperties properties = new GitProperties(false);
		properties.setInitDate(null);
		properties.setGroupName(request.getGroup());
		properties.setDisplayName(request.getDisplayName());
		properties.setOrigin(request.getOrigin());
		properties.setDisabled(request.getDisabled());
		properties.setSendCommitEmails(request.getSendCommitEmails());
		properties.setMaxMinsToCommitEmail(request.getMaxMinsToCommitEmail());
		properties.setIntegrationType(type);
		properties.setUsername(request.getUsername());
		properties.setEncryptedPassword(EncryptedString.make(request.getPassword()));
		properties.setEncryptedPat(EncryptedString.make(request.getPat()));
		properties.setDisableSslVerification(request.getDisableSslVerification());
		properties.setApiPath(request.getApiPath());
		properties.setApiFilter(request.getApiFilter());
		properties.setTfsCollection(request.getTfsCollection());
		properties.setAwsRegion(request.getAwsRegion());
		properties.setFolderDepth(request.getFolderDepth());
		properties.setRequireUserPat(request.getRequireUserPat());
		properties.setGitViewerEnabled(request.getGitViewerEnabled());
		properties.setSmartCommitsEnabled(request.getSmartCommitsEnabled());

		// Global handling mirrors toProjectMappingData, but the id result is written back into the
		// request. Global true with a non-empty list empties request.projectMappingIds, which
		// updateAggregatedRepository passes to updateRepository.
		properties.setGlobal(request.getGlobal());
		if (null != request.getProjectMappingIds() && !request.getProjectMappingIds().isEmpty()) {
			if (request.getGlobal() == null) {
				properties.setGlobal(false);
				request.setProjectMappingIds(request.getProjectMappingIds());
			} else {
				properties.setGlobal(request.getGlobal());
				request.setProjectMappingIds(Boolean.TRUE.equals(request.getGlobal()) ? Collections.emptySet() : request.getProjectMappingIds());
			}
		} else {
			request.setProjectMappingIds(request.getProjectMappingIds());
		}
		properties.setSourcesDiffViewEnabled(request.getSourcesDiffViewEnabled());
		properties.setRevisionIndexing(request.getRevisionIndexing());
		properties.setTagsFilter(request.getTagsFilter());
		properties.setPrHideFilter(request.getPrHideFilter());

		// Ref specs come from the merged RefSpecProperties, so omitted values carry the manager's
		// stored ones rather than null.
		properties.setRefSpecHeads(refSpecProperties.isRefSpecHeads());
		properties.setRefSpecTags(refSpecProperties.isRefSpecTags());
		properties.setRefSpecNotes(refSpecProperties.isRefSpecNotes());
		properties.setRefSpecChanges(refSpecProperties.isRefSpecChanges());
		properties.setRefSpecCustom(refSpecProperties.getRefSpecCustom());

		properties.setTrustFolderStat(request.getTrustFolderStat());

		properties.setGithubAppId(request.getGithubAppId());
		properties.setGithubAppSecret(request.getGithubAppSecret());
		properties.setGithubAppOrg(request.getGithubAppOrg());
		properties.setGithubAppName(request.getGithubAppName());
		properties.setGithubAppSlug(request.getGithubAppSlug());
		properties.setGithubAppPem(request.getGithubAppPem());
		properties.setGithubAppHtmlUrl(request.getGithubAppHtmlUrl());
		properties.setGithubAppInstallationId(request.getGithubAppInstallationId());
		properties.setGithubAppSuspended(request.getGithubAppSuspended());
		properties.setGithubAppClientId(request.getGithubAppClientId());
		properties.setGithubAppClientSecret(request.getGithubAppClientSecret());
		properties.setGithubAppWebhookSecret(request.getGithubAppWebhookSecret());

		return properties;
	}

	/**
	 * Accepts only aggregated managers: an unknown id throws NoSuchRepoException, and a single
	 * repository's id throws WrongParameterValueException.
	 */
	private AggregatedGitManager getIntegrationById(int id) {
		GitManager gitManager = repositoryManager.getGitManager(id);
		if (gitManager == null) {
			throw new NoSuchRepoException(id);
		}
		if (gitManager instanceof AggregatedGitManager) {
			return (AggregatedGitManager) gitManager;
		}
		throw new WrongParameterValueException("git.error.integration.id", id);
	}

	void validateProjects(Collection<Long> projectIds) {
		// An empty result from validationUtil means every id passed; otherwise all rejected ids go
		// into the exception.
		Collection<Long> invalidProjectIds = validationUtil.validateProjects(projectIds);
		if (!invalidProjectIds.isEmpty()) {
			throw new InvalidProjectMappingException(invalidProjectIds);
		}
	}

	/**
	 * Only the types listed in the switch have their origin checked; every other type passes with
	 * whatever origin was sent. FILESPACE falls back to the stored origin when the request has
	 * none, validates it as a folder root and leaves request.origin unchanged.
	 */
	private void validateOrigin(IntegrationRequest request, IntegrationType type, String oldOrigin) {
		switch (type) {
			case GITLAB:
				validateOrigin(type, request, GITLAB_ORIGIN);
				break;
			case GITHUB:
			case GITHUB_APP:
				validateOrigin(type, request, GITHUB_ORIGIN);
				break;
			case AZURE:
				validateOrigin(type, request, AZURE_ORIGIN);
				break;
			case VSTS:
				validateOrigin(type, request, VSTS_ORIGIN);
				break;
			case AWS:
				validateOrigin(type, request, AWS_ORIGIN);
				break;
			case FILESPACE:
				final String origin = ObjectUtils.firstNonNull(request.getOrigin(), oldOrigin);
				String error = validationUtil.validateFilespaceFolderRoot(origin);
				if (null != error) {
					throw new InvalidRootException(origin, error);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Fills an empty origin with the expected one. Otherwise it strips one trailing slash, writes
	 * the stripped value back and compares ignoring case. An origin equal to the expected one plus
	 * one slash, in any letter case, passes. With two trailing slashes only the last is removed,
	 * so the value still fails.
	 */
	private void validateOrigin(IntegrationType type, IntegrationRequest request, String expectedOrigin) {
		if (StringUtils.isEmpty(request.getOrigin())) {
			request.setOrigin(expectedOrigin);
		} else {
			request.setOrigin(request.getOrigin().replaceAll("/$",""));
			if (!request.getOrigin().equalsIgnoreCase(expectedOrigin)) {
				throw new WrongParameterValueException("git.error.integration.invalid.origin", type.name(), expectedOrigin);
			}
		}
	}

	/**
	 * Most checks apply only to fields that are present, and each failure throws. Folder depth is
	 * the exception, since validationUtil decides from the type whether it may be absent.
	 */
	private void validateInputParameters(IntegrationRequest request, IntegrationType integrationType, boolean creation) {
		// group must be 1 to 255 characters, so an empty group fails here with the max-length
		// error.
		if (request.getGroup() != null && !NumberValidationUtil.isInRange(request.getGroup().length(), 1, 255)) {
			throw new WrongParameterValueException("git.errors.validation.the-field.string.max-length", "group", 255);
		}
		// An empty or whitespace displayName fails this blank check before the length check below.
		checkNotBlankString("displayName", request.getDisplayName());
		if (request.getDisplayName() != null && !NumberValidationUtil.isInRange(request.getDisplayName().length(), 1, 255)) {
			throw new WrongParameterValueException("git.errors.validation.the-field.string.max-length", "displayName", 255);
		}
		// An empty refSpecCustom passes, and update then treats it as keep-stored; only a
		// whitespace-only value is rejected.
		if (request.getRefSpecCustom() != null && request.getRefSpecCustom().length() > 0) {
			checkNotBlankString("refSpecCustom", request.getRefSpecCustom());
		}
		if (request.getApiPath() != null && !validationUtil.validateAPIPath(request.getApiPath(), integrationType)) {
			throw new WrongParameterValueException("git.repository.integration-setting.api-path.invalid");
		}
		if (request.getApiFilter() != null && !validationUtil.validateJmesspath(request.getApiFilter())) {
			throw new WrongParameterValueException("git.repository.integration-setting.api-filter.error.wrong-format");
		}
		if (request.getTfsCollection() != null && !validationUtil.validateTfsCollection(request.getTfsCollection())) {
			throw new WrongParameterValueException("git.repository.tfsCollection.length.invalid");
		}
		if (request.getAwsRegion() != null && !validationUtil.validateAwsRegion(request.getAwsRegion(), integrationType)) {
			throw new WrongParameterValueException("git.repository.awsRegion.invalid");
		}
		if (request.getTagsFilter() != null && !validationUtil.validateTagsFilter(request.getTagsFilter())) {
			throw new WrongParameterValueException("git.repository.tags.filter.error.wrong-pattern");
		}
		// The range starts at 1, so zero or negative minutes are rejected.
		if (null != request.getMaxMinsToCommitEmail() && !NumberValidationUtil.isInRange(request.getMaxMinsToCommitEmail(), 1, Integer.MAX_VALUE)) {
			throw new WrongParameterValueException("git.error.range.value.param", "maxMinsToCommitEmail", 1, Integer.MAX_VALUE);
		}
		// The first check yields the missing-folder-depth error; the second yields the
		// out-of-interval error naming FOLDER_DEPTH_MIN and FOLDER_DEPTH_MAX.
		if (!validationUtil.validateFolderDepthIsAbsent(request.getFolderDepth(), integrationType)) {
			throw new WrongParameterValueException("git.error.missing.folderDepth.required");
		}
		if (!validationUtil.validateFolderDepth(request.getFolderDepth(), integrationType)) {
			throw new WrongParameterValueException("git.repository.integration-setting.folder-depth.wrong-interval", ValidationUtil.FOLDER_DEPTH_MIN, ValidationUtil.FOLDER_DEPTH_MAX);
		}

		// GitHub App fields are mandatory only when creating a GitHub App type; otherwise any
		// present ones are still format-checked.
		validateGithubAppInputParameters(request, creation && IntegrationType.isGitHubApp(integrationType));
	}

	private void validateGithubAppInputParameters(IntegrationRequest request, boolean required) {
		throwIf(request, IntegrationRequest::getGithubAppId, required, validationUtil::validateGithubAppId, "githubAppId");
		throwIf(request, IntegrationRequest::getGithubAppOrg, required, validationUtil::validateGithubAppOrg, "githubAppOrg");
		throwIf(request, IntegrationRequest::getGithubAppName, required, validationUtil::validateGithubAppName, "githubAppName");
		throwIf(request, IntegrationRequest::getGithubAppSlug, required, validationUtil::validateGithubAppSlug, "githubAppSlug");
		throwIf(request, IntegrationRequest::getGithubAppHtmlUrl, required, validationUtil::validateGithubAppHtmlUrl, "githubAppHtmlUrl");
		// The installation id is never required, even when the other GitHub App fields are.
		throwIf(request, IntegrationRequest::getGithubAppInstallationId, false, validationUtil::validateGithubAppInstallationId, "githubAppInstallationId");
		throwIf(request, IntegrationRequest::getGithubAppPem, required, validationUtil::validateGithubAppPem, "githubAppPem");
		throwIf(request, IntegrationRequest::getGithubAppSecret, required, validationUtil::validateGithubAppSecret, "githubAppSecret");
		throwIf(request, IntegrationRequest::getGithubAppClientId, required, validationUtil::validateGithubAppClientId, "githubAppClientId");
		throwIf(request, IntegrationRequest::getGithubAppClientSecret, required, validationUtil::validateGithubAppClientSecret, "githubAppClientSecret");
		throwIf(request, IntegrationRequest::getGithubAppWebhookSecret, required, validationUtil::validateGithubAppWebhookSecret, "githubAppWebhookSecret");
	}

	/**
	 * A null value fails only when required. A non-null value must pass the checker, and a null
	 * optional value skips the checker entirely.
	 */
	private <U, V> void throwIf(U some, Function<U, V> prop, boolean required, Predicate<V> checker, String paramName) {
		final V value = prop.apply(some);
		if (value == null && required) {
			throw new MissingRequiredParameterException(paramName);
		}
		if (value != null && !checker.test(value)) {
			throw new WrongParameterValueException("git.error.parameter.value.not.supported", paramName);
		}
	}

	private void checkNotBlankString(String parameter, String value) {
		// Null passes; only non-null strings that are empty or whitespace are rejected.
		if (value != null && StringUtils.isBlank(value)) {
			throw new WrongParameterValueException("git.error.parameter.value.blank", parameter);
		}
	}

	private IntegrationType getType(String type) {
		try {
			// Null in gives null out, so each caller chooses a fallback or a missing-parameter
			// error; any exception from the lookup becomes an unsupported-type error.
			return type == null ? null : integrationPropertiesHolder.getIntegrationType(type);
		} catch (Exception ex) {
			throw new WrongParameterValueException("git.error.parameter.value.not.supported", "type");
		}
	}

	private void fillRefSpecDefaultValues(IntegrationRequest request) {
		// Only notes and changes get defaults; the custom spec may stay null.
		if (request.getRefSpecNotes() == null) {
			request.setRefSpecNotes(GitPropertyKey.GIT_REF_SPEC_NOTES.getDefaultBooleanValue());
		}
		if (request.getRefSpecChanges() == null) {
			request.setRefSpecChanges(GitPropertyKey.GIT_REF_SPEC_CHANGES.getDefaultBooleanValue());
		}
	}

	@Nullable
	private Project getProjectByKey(String projectKey, ApplicationUser user) {
		// A null key returns null. A key the project service cannot resolve for this user throws,
		// so any other call returns a project.
		if (projectKey == null) {
			return null;
		}

		Project project = projectService.getProjectByKey(user, projectKey).getProject();
		if (project == null) {
			throw new NoSuchProjectException(projectKey);
		}
		return project;
	}

	private boolean hasMappedProjectsForIntegration(Long projectId, AggregatedGitManager aggregatedManager) {
		// Returns true when any enabled repository of the integration is global, or when an
		// enabled one is among the repositories mapped to the project. The global check runs
		// first, so the mapping lookup happens only when it fails.
		List<SingleGitManager> repositories = aggregatedManager.getRepositories();
		if (repositories.stream().anyMatch(repository -> repository.isGlobal() && isGitManagerEnabled(repository))) {
			return true;
		}

		// The mapped repositories are matched by contains against the integration's own list, and
		// the loop is skipped when nothing is mapped.
		Collection<SingleGitManager> mappedRepositories = repositoryManager.getMappingRepositoriesForProject(projectId, true);
		if (!mappedRepositories.isEmpty()) {
			for (SingleGitManager repository : repositories) {
				if (isGitManagerEnabled(repository) && mappedRepositories.contains(repository))
					return true;
			}
		}
		return false;
	}

	private boolean isGitManagerEnabled(GitManager gitManager) {
		// A manager counts as enabled when it is active and not explicitly disabled; a null
		// disabled flag counts as enabled.
		return gitManager.isActive() && !Boolean.TRUE.equals(gitManager.isDisabled());
	}

	// GitHub App integrations are rejected by this endpoint
	private void knockOffRequestForGithubApp(IntegrationType type) {
		// Called on create and update with the resolved type, before any input validation.
		if (IntegrationType.isGitHubApp(type)) {
			throw new GitPluginBarrierException();
		}
	}

}
