/*
 * Serves /reindex/{secret}, which triggers a reindex for the single REINDEX webhook. Each handler
 * first checks the path secret through assertSecret. GET and PUT then reindex with no repository
 * info, HEAD only checks, and the POST variants parse the body through RepositoryInfoFactory with
 * the request headers and pass any supported result to ReindexWebhookManager. Once the secret
 * check passes, the answer is 200 whatever the body held.
 */
package com.alnodex.jira.git.rest.webhook;

import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.alnodex.jira.git.ao.model.WebHookEntry;
import com.alnodex.jira.git.exceptions.operations.NotFoundException;
import com.alnodex.jira.git.rest.webhook.ReindexWebhookManager;
import com.alnodex.jira.git.services.webhook.settings.WebHook;
import com.alnodex.jira.git.services.webhook.settings.WebHooksManager;
import com.alnodex.jira.git.utils.LogUtils;
import com.google.common.annotations.VisibleForTesting;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Objects;

import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @see WebHooksManager
 */
@Path("/reindex")
public class ReindexWebHookResource {
	private final WebHooksManager webHooksManager;
	private final ReindexWebhookManager reindexWebhookManager;

	/**
	 * Injected per request by JAX-RS and read by the factory to detect GitHub, GitLab and SNS
	 * headers; the three-argument constructor sets it directly for tests.
	 */
	@Context
	private HttpHeaders httpHeaders;

	private static final Logger log = LoggerFactory.getLogger(ReindexWebHookResource.class);

	public ReindexWebHookResource(
		final WebHooksManager webHooksManager,
		ReindexWebhookManager reindexWebhookManager
	) {
		this.webHooksManager = webHooksManager;
		this.reindexWebhookManager = reindexWebhookManager;
	}

	@VisibleForTesting
	public ReindexWebHookResource(
			final WebHooksManager webHooksManager,
			final ReindexWebhookManager reindexWebhookManager,
			HttpHeaders httpHeaders
	) {
		this(webHooksManager, reindexWebhookManager);
		this.httpHeaders = httpHeaders;
	}

	/**
	 * A missing REINDEX webhook, a wrong secret and a disabled webhook all throw the same
	 * NotFoundException. The secret comparison is exact, case-sensitive and takes the same time
	 * whatever part of it matches.
	 */
	private WebHook assertSecret(String secret) {
		final WebHook webHook = webHooksManager.getWebHook(WebHookEntry.Type.REINDEX);
		// The null checks come first, so short-circuiting keeps getSecret and getBytes away from
		// null values.
		if (null == webHook || null == secret
				|| !MessageDigest.isEqual(webHook.getSecret().getBytes(StandardCharsets.UTF_8), secret.getBytes(StandardCharsets.UTF_8))
				|| !webHook.isEnabled()) {
			throw new NotFoundException();
		}
		return webHook;
	}

	@GET
	@AnonymousAllowed
	@Path("{secret}")
	public Response reindexGet(@PathParam("secret") String secret, @HeaderParam("X-GitHub-Event") String event) {
		final WebHook webHook = assertSecret(secret);
		if(!Objects.equals("ping", event)) {
			reindexWebhookManager.reindex(null, webHook);
		}
		return Response.ok().build();
	}

	@HEAD
	@AnonymousAllowed
	@Path("{secret}")
	public Response reindexHead(@PathParam("secret") String secret, @HeaderParam("X-GitHub-Event") String event) {
		assertSecret(secret);
		log.info("reindexHead");
		return Response.ok().build();
	}

	@POST
	@AnonymousAllowed
	@Path("{secret}")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response reindexPost_Json(@PathParam("secret") String secret, String info) {
		return processStringWebhookInfo(secret, info);
	}

	@POST
	@AnonymousAllowed
	@Path("{secret}")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public Response reindexPost_FormUrlEncoded(@PathParam("secret") String secret, @FormParam("payload") String infoJson) {
		return processStringWebhookInfo(secret, infoJson);
	}

	/** AWS and non standard requests */
	@POST
	@AnonymousAllowed
	@Path("{secret}")
	public Response reindexPost(@PathParam("secret") String secret, String httpBody) {
		return processStringWebhookInfo(secret, httpBody);
	}

	@PUT
	@AnonymousAllowed
	@Path("{secret}")
	public Response reindexPut(@PathParam("secret") String secret) {
		final WebHook webHook = assertSecret(secret);
		reindexWebhookManager.reindex(null, webHook);
		return Response.ok().build();
	}

	/**
	 * The secret is checked before the body is parsed, so a bad secret never reaches the factory.
	 * A parsed but unsupported event, such as a GitHub ping, is only logged, while a body that is
	 * empty or does not parse still reindexes.
	 */
	private Response processStringWebhookInfo(@PathParam("secret") String secret, String info) {
		final WebHook webHook = assertSecret(secret);
		RepositoryInfo repositoryInfo = RepositoryInfoFactory.getRepositoryInfo(httpHeaders, info);
		if (repositoryInfo != null) {
			if (repositoryInfo.isSupportedEventType()) {
				reindexWebhookManager.reindex(repositoryInfo, webHook);
			} else {
				logWebHookUnsupportedEventType(repositoryInfo.getEvent());
			}
		} else {
			logWebHookCouldNotParse(info);
			// the payload could not be parsed, so reindex without repository info
			reindexWebhookManager.reindex(null, webHook);
		}
		return Response.ok().build();
	}

	private void logWebHookUnsupportedEventType(String eventType) {
		if (log.isWarnEnabled()) {
			log.warn("Could not process a web hook with the following event type: {}", LogUtils.sanitizeUserData(eventType));
		}
	}

	private void logWebHookCouldNotParse(String data) {
		if (log.isWarnEnabled()) {
			log.warn("Could not parse web hook: \n {}", LogUtils.sanitizeUserData(data));
		}
	}
}
