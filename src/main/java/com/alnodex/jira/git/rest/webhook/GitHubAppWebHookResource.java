/*
 * Receives GitHub App webhook deliveries on a path that carries the app secret, with anonymous
 * access allowed. The handler logs the event, picks a signature header, and passes the event name,
 * path secret, raw payload and chosen header to GithubAppManager.processWebhookEvent.
 */
package com.alnodex.jira.git.rest.webhook;

import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.alnodex.jira.git.rest.DefaultRestResponse;
import com.alnodex.jira.git.services.githubapp.GithubAppManager;
import com.alnodex.jira.git.utils.LogUtils;

import javax.ws.rs.Consumes;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/github-apps/webhook")
@AnonymousAllowed
public class GitHubAppWebHookResource {

  private static final Logger log = LoggerFactory.getLogger(GitHubAppWebHookResource.class);

  private final GithubAppManager githubAppManager;


  public GitHubAppWebHookResource(
      GithubAppManager githubAppManager
  ) {
    this.githubAppManager = githubAppManager;
  }

  @POST
  @Path("{secret}")
  @AnonymousAllowed
  @Consumes(MediaType.APPLICATION_JSON)
  public Response catchGithubAppEvent(
      @HeaderParam("x-hub-signature") String signatureSha1,
      @HeaderParam("x-hub-signature-256") String signatureSha256,
      @HeaderParam("x-github-event") String event,
      @PathParam("secret") String appSecret,
      String payload
  ) {
    // The payload is logged only when debug logging is on, and it is passed through
    // LogUtils.sanitizeUserData first.
    if (log.isDebugEnabled()) {
      log.info("Received GitHub App event '{}' with payload:\n{}", event, LogUtils.sanitizeUserData(payload));
    } else {
      log.info("Received GitHub App event '{}'", event);
    }

    // The SHA-256 header wins when both are present; the SHA-1 header is used only when the
    // SHA-256 one is null, empty or whitespace.
    final String signHeader = StringUtils.firstNonBlank(signatureSha256, signatureSha1);
    if (StringUtils.isBlank(signHeader)) {
      log.error("Webhook request doesn't contain either 'x-hub-signature' nor 'x-hub-signature-256' headers");
      // A missing signature still answers 200, with the explanation in a DefaultRestResponse body,
      // and the manager is not called.
      return Response.ok(
          new DefaultRestResponse(
              null,
              "No any signature header is found",
              "THe request have to contain either 'x-hub-signature' or 'x-hub-signature-256' header"
          )
      ).build();
    }

    /* 1. process request */
    githubAppManager.processWebhookEvent(event, appSecret, payload, signHeader);

    /* 2. return OK anyway */
    return Response.ok().build();
  }
}
