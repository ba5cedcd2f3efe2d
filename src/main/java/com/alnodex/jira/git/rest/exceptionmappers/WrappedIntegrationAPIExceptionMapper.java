/*
 * Turns integration exceptions thrown by REST resources into JAX-RS responses that carry a
 * DefaultRestResponse with a title and an advice text. toResponse logs the exception, then tests
 * the cause message and the exception subtype in a fixed order, and the first match picks a
 * generate method that fills localized texts and a status of 401, 404 or 400. If nothing matches,
 * parseError reads the cause message, choosing JSON or a regex by the integration type that the
 * static class map gives. extractErrors then joins the texts, and the result is escaped and
 * returned as 400, with the exception's advice used when no text was found.
 */
package com.alnodex.jira.git.rest.exceptionmappers;

import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.util.log.RateLimitingLogger;
import com.alnodex.jira.git.exceptions.external.BranchCreationException;
import com.alnodex.jira.git.exceptions.external.InsufficientScopeGitLabException;
import com.alnodex.jira.git.exceptions.external.WrappedAwsAPIException;
import com.alnodex.jira.git.exceptions.external.WrappedGithubAPIException;
import com.alnodex.jira.git.exceptions.external.WrappedGithubBranchCreationException;
import com.alnodex.jira.git.exceptions.external.WrappedGitlabAPIException;
import com.alnodex.jira.git.exceptions.external.WrappedGitlabBranchCreationException;
import com.alnodex.jira.git.exceptions.external.WrappedIntegrationAPIException;
import com.alnodex.jira.git.exceptions.external.WrappedMicrosoftAPIException;
import com.alnodex.jira.git.exceptions.internal.GitHubException;
import com.alnodex.jira.git.rest.DefaultRestResponse;
import com.alnodex.jira.git.services.integration.IntegrationType;
import com.alnodex.jira.git.utils.UrlManager;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.conn.ConnectTimeoutException;

@Provider
public class WrappedIntegrationAPIExceptionMapper implements ExceptionMapper<WrappedIntegrationAPIException> {

	/**
	 * Each of these constants is compared with the cause message by exact equality in toResponse,
	 * so any change in wording or spacing makes the check miss and fall through to later branches.
	 */
	public static final String SELF_SIGNED_GITLAB_NON_AUTHORIZED_ERROR = "org.gitlab.api.GitlabAPIException: {\"message\":\"401 Unauthorized\"}";
	public static final String GITHUB_MUST_AUTHENTICATE_TO_ACCESS_THIS_API = "Must authenticate to access this API.";
	public static final String GITHUB_NOT_AUTHORIZED_ERROR = "Bad credentials";
	public static final String GITHUB_REQUIRES_AUTHENTICATION_ERROR = "Requires authentication";
	public static final String GITHUB_NOT_AUTHORIZED_MFA_ERROR = "Must specify two-factor authentication OTP code.";
	/**
	 * Only tested when the exception is a BranchCreationException, where an exact match yields a
	 * 404 naming the base branch.
	 */
	public static final String GITLAB_BRANCH_NOT_EXISTS = "{\"message\":\"Invalid reference name\"}";
	/**
	 * BEGIN and END must be the prefix and suffix of the whole cause message;
	 * removeUnnecessarySymbols then swaps BEGIN for the _2 text and cuts END off the tail.
	 */
	public static final String GITLAB_PULL_REQUEST_ALREADY_EXISTS_BEGIN = "{\"message\":[\"Cannot Create: This merge request already exists: [\\\"";
	public static final String GITLAB_PULL_REQUEST_ALREADY_EXISTS_END = "\\\"]\"]}";
	public static final String GITLAB_PULL_REQUEST_ALREADY_EXISTS_2 = "Cannot Create: This merge request already exists: \"";


	/**
	 * Holder for the provider's texts; both lists start empty, so extractErrors can addAll without
	 * null checks when the adapter or the GitHub regex branch builds it.
	 */
	@VisibleForTesting
	protected final static class ExternalApiErrors {
		public List<String> errors = new ArrayList<String>();
		public List<String> messages = new ArrayList<String>();

		@Override
		public String toString() {
			return "ExternalApiErrors{" +
					"errors=" + errors +
					", messages=" + messages +
					'}';
		}
	}

	/**
	 * Reads only the top-level "message" and "error" keys of the body; every other key is ignored.
	 */
	private static class ExternalErrorAdapter implements JsonDeserializer<ExternalApiErrors> {
		@Override
		public ExternalApiErrors deserialize(JsonElement json, Type type, JsonDeserializationContext jsonDeserializationContext) {
			ExternalApiErrors res = new ExternalApiErrors();
			if (json == null || json.getAsJsonObject() == null)
				return res;

			JsonObject jsonObject = json.getAsJsonObject();
			JsonElement jsonMessage = jsonObject.get("message");
			res.messages = parseAsArrayOrString(jsonMessage);

			jsonMessage = jsonObject.get("error");
			res.errors = parseAsArrayOrString(jsonMessage);

			return res;
		}

		/**
		 * Normalizes one value: absent or JSON null gives an empty list, an array gives one entry
		 * per element, and anything else gives one entry. Primitives are unquoted via getAsString,
		 * while objects are kept as JSON text, so ["a",{"x":1}] gives a and {"x":1}.
		 */
		private List<String> parseAsArrayOrString(JsonElement jsonMessage) {
			List<String> res = new ArrayList<String>();
            if (jsonMessage == null || jsonMessage.isJsonNull()){
                return res;
            }
			if (jsonMessage.isJsonArray()) {
				JsonArray messages = jsonMessage.getAsJsonArray();
				for (int i = 0; i < messages.size(); i++) {
					JsonElement obj = messages.get(i);
					res.add(obj.isJsonPrimitive() ? obj.getAsString() : obj.toString());
				}
			} else {
				res.add(jsonMessage.isJsonPrimitive() ? jsonMessage.getAsString() : jsonMessage.toString());
			}
			return res;
		}
	}


	private final RateLimitingLogger logger = new RateLimitingLogger(WrappedIntegrationAPIExceptionMapper.class);
	private final I18nHelper i18nHelper;
	private final UrlManager urlManager;
	/**
	 * Looked up with ex.getClass(), so only the exact classes listed get a type; a subclass not
	 * listed gets null and is parsed with the generic Gson path.
	 */
	private static final Map<Class, IntegrationType> EXCEPTION_TO_INTEGRATION_TYPE;

	static {
		EXCEPTION_TO_INTEGRATION_TYPE = new HashMap<Class, IntegrationType>();
		EXCEPTION_TO_INTEGRATION_TYPE.put(WrappedGitlabAPIException.class, IntegrationType.GITLAB);
		EXCEPTION_TO_INTEGRATION_TYPE.put(WrappedGitlabBranchCreationException.class, IntegrationType.GITLAB);
		EXCEPTION_TO_INTEGRATION_TYPE.put(WrappedGithubAPIException.class, IntegrationType.GITHUB);
		EXCEPTION_TO_INTEGRATION_TYPE.put(WrappedGithubBranchCreationException.class, IntegrationType.GITHUB);
		EXCEPTION_TO_INTEGRATION_TYPE.put(WrappedMicrosoftAPIException.class, IntegrationType.TFS_SERVER);
		EXCEPTION_TO_INTEGRATION_TYPE.put(WrappedMicrosoftAPIException.class, IntegrationType.AZURE_DEVOPS);
		EXCEPTION_TO_INTEGRATION_TYPE.put(WrappedAwsAPIException.class, IntegrationType.AWS);
	}

	public WrappedIntegrationAPIExceptionMapper(final I18nHelper i18nHelper, final UrlManager urlManager) {
		this.i18nHelper = i18nHelper;
		this.urlManager = urlManager;
	}

	@Override
	public Response toResponse(final WrappedIntegrationAPIException ex) {
		logger.error("Rest API has thrown exception.", ex);

		// This cause message drives every string test below, and the generic fallback parses it
		// again.
		String originalErrorMsg = ex.getCause().getMessage();
		if (SELF_SIGNED_GITLAB_NON_AUTHORIZED_ERROR.equals(originalErrorMsg)
				|| GITHUB_NOT_AUTHORIZED_ERROR.equals(originalErrorMsg)
				|| GITHUB_MUST_AUTHENTICATE_TO_ACCESS_THIS_API.equals(originalErrorMsg)
				|| GITHUB_REQUIRES_AUTHENTICATION_ERROR.equals(originalErrorMsg)) {
			return generateNotAuthorizedError(ex);
		}

		// The two-factor message is answered with the HTTP connection texts and status 401, not
		// with the wrong-credentials texts.
		if (GITHUB_NOT_AUTHORIZED_MFA_ERROR.equals(originalErrorMsg)) {
			return generateHttpConnectionError(ex);
		}

		// This branch is entered by message prefix or by exception type. The tests are
		// case-insensitive substring matches on status phrases, and when none matches, control
		// falls through to the generic checks below.
		if (originalErrorMsg != null && (originalErrorMsg.startsWith("Microsoft") || (ex instanceof WrappedMicrosoftAPIException))) {
			if (StringUtils.containsIgnoreCase(originalErrorMsg, "Unauthorized (401)")) {
				return generateNotAuthorizedError(ex);
			}
			if (StringUtils.containsIgnoreCase(originalErrorMsg, "Conflict (409)")) {
				return generateTFSPullRequestExistsError(ex);
			}
			if (StringUtils.containsIgnoreCase(originalErrorMsg, "Non-Authoritative Information (203)")) {
				return generateWrongPatError(ex);
			}
			if (StringUtils.containsIgnoreCase(originalErrorMsg, "Found (302)")) {
				return generateWrongUserPatError(ex);
			}
			// All three words may appear anywhere, so "Connection timed out" matches, because
			// "Connection" contains "connect".
			if (StringUtils.containsIgnoreCase(originalErrorMsg, "connect") && StringUtils.containsIgnoreCase(originalErrorMsg, "time") && StringUtils.containsIgnoreCase(originalErrorMsg, "out")) {
				return generateConnectionTimedOutError(ex);
			}
		}

		// A GitHub branch-creation failure always gets 400 with the escaped branch name, whatever
		// the message says.
		if (ex instanceof WrappedGithubBranchCreationException){
			WrappedGithubBranchCreationException ex2 = (WrappedGithubBranchCreationException)ex;
			return generateGitHubCreateBranchError(ex2);
		}

		if (ex instanceof WrappedGithubAPIException && ex.getCause() instanceof GitHubException){
			GitHubException gitHubException = (GitHubException)ex.getCause();
			// A GitHub 404 whose message contains "Not Found" is reported as a credentials problem
			// with status 401.
			if (gitHubException.getStatusCode() == 404 &&
					StringUtils.containsIgnoreCase(originalErrorMsg, "Not Found")) {
				return generateNotAuthorizedError(ex);
			}
			if (gitHubException.getStatusCode() == 401 &&
					StringUtils.containsIgnoreCase(originalErrorMsg, "Must authenticate to access this API.")) {
				return generateNotAuthorizedError(ex);
			}
		}

		// Other messages on a branch-creation exception are not handled here and continue to the
		// generic checks.
		if (ex instanceof BranchCreationException) {
			if (GITLAB_BRANCH_NOT_EXISTS.equals(originalErrorMsg)) {
				BranchCreationException ex2 = (BranchCreationException) ex;
				return generateBranchNotExistsError(ex2);
			}
			// The updateStatus value staleOldObjectId in the body is read as the branch already
			// existing, which gives 400 naming the branch.
			if (originalErrorMsg != null && originalErrorMsg.contains("\"updateStatus\":\"staleOldObjectId\"")) {
				return generateTFSBranchExistsError(ex, ((BranchCreationException) ex).getBranch());
			}
		}

		if (ex instanceof InsufficientScopeGitLabException) {
			InsufficientScopeGitLabException ex2 = (InsufficientScopeGitLabException) ex;
			return generateInsufficientScopeGitLabError(ex2);
		}
		// Both ends must match, so removeUnnecessarySymbols can safely strip a fixed-length
		// suffix.
		if (originalErrorMsg != null && originalErrorMsg.startsWith(GITLAB_PULL_REQUEST_ALREADY_EXISTS_BEGIN) && originalErrorMsg.endsWith(GITLAB_PULL_REQUEST_ALREADY_EXISTS_END)) {
			return generateGitLabPullRequestAlreadyExistsError(originalErrorMsg, ex);
		}

		// Network failures are detected by the cause's type, but only after the message checks, so
		// a socket exception whose message matched an earlier branch gets that branch's response
		// instead.
		if (ex.getCause() != null &&
				(ex.getCause() instanceof SocketTimeoutException ||
						ex.getCause() instanceof SocketException ||
						ex.getCause() instanceof ConnectTimeoutException)
		) {
			return generateConnectionTimedOutError(ex);
		}

		// A null result from either parseError overload makes extractErrors return null, which
		// leads to the advice fallback.
		ExternalApiErrors externalApiErrors = parseError(ex.getCause().getMessage(), EXCEPTION_TO_INTEGRATION_TYPE.get( ex.getClass() ));
		String errorMsg = extractErrors(externalApiErrors);
		// Provider text goes into the response, so it is HTML-escaped first. The escaped value is
		// null or empty when parsing found no text, and then the advice is used.
		errorMsg = StringEscapeUtils.escapeHtml(errorMsg);

		// Covers both null and "", which covers a failed parse as well as a body with neither key.
		if (StringUtils.isEmpty(errorMsg))
			errorMsg = ex.getAdvice();
		// "Repository not found" becomes "Repository not found.", while "Retry?" stays as it is.
		if (!(errorMsg.endsWith(".") || errorMsg.endsWith("?"))) {
			errorMsg += ".";
		}
		// In this fallback the exception's own message is the title and the provider text or
		// advice is the body, always with status 400.
		final DefaultRestResponse response = new DefaultRestResponse(ex, ex.getMessage(), errorMsg);
		return Response.status(Status.BAD_REQUEST).entity(response).build();
	}

	@VisibleForTesting
	protected ExternalApiErrors parseError(final String json) {
		final GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(ExternalApiErrors.class, new ExternalErrorAdapter());
		final Gson instance = gsonBuilder.create();
		try {
			return instance.fromJson(json, ExternalApiErrors.class);
		} catch (JsonParseException e) {
			return null;
		}
	}

	/**
	 * A null body gives null, and an unknown type uses generic parsing. GitHub types take the
	 * first "message":"..." pair by regex, and GitLab and all other types use generic parsing.
	 */
	protected ExternalApiErrors parseError(final String json, final IntegrationType type) {
		if (json == null)
			return null;
		if (type == null)
			return parseError(json);

		switch (type) {
			case GITHUB:
			case GITHUB_SERVER:
				// The pattern needs the colon to be followed directly by a quote. {"message":"Not
				// Found",...} yields ["Not Found"], but {"message": "x"} with a space does not
				// match, which returns null and so leads to the advice.
				Pattern MESSAGE_ATTR_AND_VALUE_REGEX = Pattern.compile("\"message\"[:]\"([^\"]*)\"");
				Matcher matcher = MESSAGE_ATTR_AND_VALUE_REGEX.matcher(json);
				if (matcher.find()) {
					String error = matcher.group(1);
					ExternalApiErrors externalApiErrors = new ExternalApiErrors();
					externalApiErrors.messages = Collections.singletonList(error);
					return externalApiErrors;
				}
				return null;
			case GITLAB:
			case GITLAB_SERVER:
			case GITLAB_SERVER_LEGACY:
			default:
				return parseError(json);
		}

	}

	/**
	 * Messages come first, then errors, joined by newlines. Two empty lists join to "", which
	 * toResponse treats as empty.
	 */
	private String extractErrors(final ExternalApiErrors externalErrors) {
		if (externalErrors == null)
			return null;
		Collection<String> messages = new ArrayList<String>();
		messages.addAll(externalErrors.messages);
		messages.addAll(externalErrors.errors);
		return StringUtils.join(messages, "\n");
	}

	/**
	 * All generate methods below share one pattern: localized title and advice keys wrapped with
	 * the exception in a DefaultRestResponse. Only the keys, their arguments and the status
	 * differ.
	 */
	private Response generateNotAuthorizedError(final WrappedIntegrationAPIException ex) {
		final DefaultRestResponse response = new DefaultRestResponse(ex,
				i18nHelper.getText("git.error.wrong.username.password"),
				i18nHelper.getText("git.error.wrong.username.password.advice")
		);
		return Response.status(Status.UNAUTHORIZED).entity(response).build();
	}

	private Response generateWrongPatError(final WrappedIntegrationAPIException ex) {
		final DefaultRestResponse response = new DefaultRestResponse(ex,
				i18nHelper.getText("git.error.wrong.pat"),
				i18nHelper.getText("git.error.wrong.pat.advice")
		);
		return Response.status(Status.UNAUTHORIZED).entity(response).build();
	}

	/**
	 * The advice text gets the all-repositories link from UrlManager as its argument.
	 */
	private Response generateWrongUserPatError(final WrappedIntegrationAPIException ex) {
		final DefaultRestResponse response = new DefaultRestResponse(ex,
				i18nHelper.getText("git.error.wrong.pat"),
				i18nHelper.getText("git.error.wrong.user.pat.advice", urlManager.getAllRepositoriesLink())
		);
		return Response.status(Status.UNAUTHORIZED).entity(response).build();
	}

	private Response generateHttpConnectionError(final WrappedIntegrationAPIException ex) {
		final DefaultRestResponse response = new DefaultRestResponse(ex,
				i18nHelper.getText("git.error.http.connection.v2"),
				i18nHelper.getText("git.error.http.connection.v2.advice")
		);
		return Response.status(Status.UNAUTHORIZED).entity(response).build();
	}

	/**
	 * The base branch is HTML-escaped before being put into the localized text, since it comes
	 * from user input or the provider; the same is done for branch names below.
	 */
	private Response generateBranchNotExistsError(BranchCreationException ex) {
		final DefaultRestResponse response = new DefaultRestResponse(ex,
				i18nHelper.getText("git.errors.external-service.title"),
				i18nHelper.getText("git.errors.external-service.base-branch-not-exists", StringEscapeUtils.escapeHtml( ex.getBaseBranch() ))
		);
		return Response.status(Status.NOT_FOUND).entity(response).build();
	}

	private Response generateGitHubCreateBranchError(WrappedGithubBranchCreationException ex) {
		final DefaultRestResponse response = new DefaultRestResponse(ex,
				i18nHelper.getText("git.errors.external-service.title"),
				i18nHelper.getText("git.errors.external-service.github.cant-create-branch", StringEscapeUtils.escapeHtml( ex.getBranch() ))
		);
		return Response.status(Status.BAD_REQUEST).entity(response).build();
	}

	private Response generateGitLabPullRequestAlreadyExistsError(String originalErrorMsg, WrappedIntegrationAPIException ex) {
		// The provider's own text is shown after trimming, escaped, with no localized advice.
		String beautifulErrorMessage = StringEscapeUtils.escapeHtml(removeUnnecessarySymbols(originalErrorMsg));
		final DefaultRestResponse response = new DefaultRestResponse(ex,
				i18nHelper.getText("git.errors.external-service.title"),
				beautifulErrorMessage
		);
		return Response.status(Status.BAD_REQUEST).entity(response).build();
	}

	private Response generateTFSBranchExistsError(final WrappedIntegrationAPIException ex, String branch) {
		final DefaultRestResponse response = new DefaultRestResponse(ex,
				i18nHelper.getText("git.errors.external-service.title"),
				i18nHelper.getText("git.errors.external-service.tfs.cant-create-branch", StringEscapeUtils.escapeHtml( branch ))
		);
		return Response.status(Status.BAD_REQUEST).entity(response).build();
	}

	private Response generateTFSPullRequestExistsError(final WrappedIntegrationAPIException ex) {
		final DefaultRestResponse response = new DefaultRestResponse(ex,
				i18nHelper.getText("git.errors.external-service.title"),
				i18nHelper.getText("git.errors.external-service.tfs.cant-create-pull-request")
		);
		return Response.status(Status.BAD_REQUEST).entity(response).build();
	}

	private Response generateInsufficientScopeGitLabError(final InsufficientScopeGitLabException ex) {
		final DefaultRestResponse response = new DefaultRestResponse(ex,
				i18nHelper.getText("git.error.insufficient-scope.exception"),
				i18nHelper.getText("git.error.insufficient-scope.exception.advice")
		);
		return Response.status(Status.BAD_REQUEST).entity(response).build();
	}

	private Response generateConnectionTimedOutError(WrappedIntegrationAPIException ex) {
		final DefaultRestResponse response = new DefaultRestResponse(ex,
				i18nHelper.getText("git.error.java.timeout"),
				i18nHelper.getText("git.error.java.timeout.advice")
		);
		return Response.status(Status.BAD_REQUEST).entity(response).build();
	}

	private String removeUnnecessarySymbols(String originalErrorMsg) {
		originalErrorMsg = originalErrorMsg.replace(GITLAB_PULL_REQUEST_ALREADY_EXISTS_BEGIN, GITLAB_PULL_REQUEST_ALREADY_EXISTS_2);
		// The text is BEGIN + abc + END. The replace gives "Cannot Create: This merge request
		// already exists: "abc" followed by END, the substring drops the six-character END, and
		// the appended quote and period give "...already exists: "abc".".
		originalErrorMsg = originalErrorMsg.substring(0, originalErrorMsg.length() - GITLAB_PULL_REQUEST_ALREADY_EXISTS_END.length());
		return originalErrorMsg + "\".";
	}

}
