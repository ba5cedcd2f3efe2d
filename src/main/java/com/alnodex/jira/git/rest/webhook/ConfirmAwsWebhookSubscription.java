/*
 * Confirms an AWS SNS subscription by sending an HTTP GET to the subscribe URL in the confirmation
 * message, as a Runnable task. run skips null or empty URLs and passes the rest to
 * visitSubscribeUrl, which checks URI syntax, sends the request with 5-second timeouts and throws
 * on any status but 200; run logs failures as warnings instead of propagating them.
 */
package com.alnodex.jira.git.rest.webhook;

import com.alnodex.jira.git.exceptions.external.AwsSnsErrorDuringConfirmationRequestException;

import java.io.IOException;

import javax.annotation.Nonnull;

import org.apache.commons.httpclient.URI;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.StatusLine;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class responsible to confirm the AWS Webhook subscription.
 * 
 */
public class ConfirmAwsWebhookSubscription implements Runnable {
 
  private static final Logger log = LoggerFactory
      .getLogger(ConfirmAwsWebhookSubscription.class);

  /**
   * Set once at construction; only its subscribe URL is read.
   */
  final AWSCodeCommitSnsSubscriptionConfirmationRepositoryInfo subscriptionConfirmationMsg;
  
  public ConfirmAwsWebhookSubscription(AWSCodeCommitSnsSubscriptionConfirmationRepositoryInfo subscriptionConfirmationMsg) {
    this.subscriptionConfirmationMsg = subscriptionConfirmationMsg;
  }

  @Override
  public void run() {
    String subscribeUrl = subscriptionConfirmationMsg.getSubscribeURL();

    // With one argument isNoneEmpty is false for null or "", so such messages end the task without
    // a request or a log entry.
    if (!StringUtils.isNoneEmpty(subscribeUrl)) {
      return;
    }

    try {
      visitSubscribeUrl(subscribeUrl);
    } catch (Throwable ex) {
      log.warn("Can not confirm AWS SNS Subscription", ex);
    }

  }
  
  private static void visitSubscribeUrl(@Nonnull final String subscribeUrl) throws IOException{
    // To check a URL is correct RFC2396 URI
    new URI(subscribeUrl, false);
    
    final HttpGet httpGet = new HttpGet(subscribeUrl);
    // Response and client are closed even when the status check throws.
    try (final CloseableHttpClient client = HttpClients.custom()
        .setDefaultRequestConfig(RequestConfig.custom().setSocketTimeout(5000)
            .setConnectTimeout(5000).setConnectionRequestTimeout(5000)
            .setCookieSpec(CookieSpecs.STANDARD).build())
        .build();            
        CloseableHttpResponse response = client.execute(httpGet)) {
      StatusLine status = response.getStatusLine();
      // Only exactly 200 counts; a 204, for example, still throws.
      if (status.getStatusCode() != 200) {
        throw new AwsSnsErrorDuringConfirmationRequestException(status
            .getStatusCode(), status.getReasonPhrase());
      }
    }
  }
  
}
