package com.alnodex.jira.git.rest.webhook;

import com.alnodex.jira.git.services.integration.IntegrationType;
import com.google.common.collect.Sets;

import java.util.Set;

import org.codehaus.jackson.annotate.JsonProperty;

//@formatter:off
//REQUEST BODY SCHEMA FOR AN AWS SNS SUBSCRIPTION CONFIRMATION:
/*
{
	"Type": "SubscriptionConfirmation",
	"MessageId": "165545c9-2a5c-472c-8df2-7ff2be2b3b1b",
	"Token": "[TOKEN]",
	"TopicArn": "arn:aws:sns:us-east-1:123456789012:my-topic",
	"Message": "You have chosen to subscribe to the topic arn:aws:sns:us-east-1:123456789012:my-topic. To confirm the subscription, visit the SubscribeURL included in this message.",
	"SubscribeURL": "https://sns.us-east-1.amazonaws.com/?Action=ConfirmSubscription&TopicArn=arn:aws:sns:us-east-1:123456789012:my-topic&Token=[TOKEN]",
	"Timestamp": "2016-05-02T00:00:00.000Z",
	"SignatureVersion": "1",
	"Signature": "[SIGNATURE]",
	"SigningCertURL": "https://sns.us-east-1.amazonaws.com/SimpleNotificationService-[CERT_ID].pem"
}
*/
//@formatter:on

/**
 * The first message of an AWS SNS subscription: the subscription becomes active once its
 * SubscribeURL is visited (see ConfirmAwsWebhookSubscription).
 */
public class AWSCodeCommitSnsSubscriptionConfirmationRepositoryInfo extends RepositoryInfo {
	/**
	 * Value of the x-amz-sns-message-type header (and of the Type field) of this message.
	 */
	public static final String AWS_SNS_MESSAGE_TYPE = "SubscriptionConfirmation";

	@JsonProperty("Type")
	public String type;
	@JsonProperty("TopicArn")
	public String topicArn;
	@JsonProperty("Token")
	public String token;
	@JsonProperty("Message")
	public String message;
	@JsonProperty("SubscribeURL")
	public String subscribeURL;
	@JsonProperty("Timestamp")
	public String timestamp;

	/**
	 * This is the SNS envelope type, "SubscriptionConfirmation".
	 */
	@Override
	public String getEvent() {
		return type;
	}

	@Override
	public Set<IntegrationType> getIntegrationType() {
		return Sets.immutableEnumSet(IntegrationType.AWS);
	}

	public String getSubscribeURL() {
		return subscribeURL;
	}
}
