/*
 * Models an Amazon SNS notification posted to the reindex webhook for a CodeCommit repository.
 * Jackson fills the public fields from the outer SNS envelope. The Message field holds a second
 * JSON document as a plain string, which getAwsMessage parses on demand into AwsMessage and its
 * list of AwsRecord entries. RepositoryInfoFactory picks this class when the SNS message-type
 * header holds AWS_SNS_MESSAGE_TYPE.
 */
package com.alnodex.jira.git.rest.webhook;

import com.alnodex.jira.git.services.integration.IntegrationType;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

//@formatter:off
//REQUEST BODY SCHEMA FOR AWS CODECOMMIT:
/*
{
	"Type": "Notification",
	"MessageId": "111111-2222-3333-4444-5555555555",
	"TopicArn": "arn:aws:sns:us-east-1:123456789012:repo:b1f045f6-1de4-45f7-98ff-2c39bf5c845a:my-repository",
	"Message": "{\"Records\":[{\"eventVersion\":\"1.0\",\"eventSource\":\"aws:codecommit\",\"awsRegion\":\"us-east-1\",\"eventTime\":\"2016-05-02T00:01:28.386+0000\",\"eventName\":\"ReferenceChange\",\"userIdentityARN\":\"[USER_ARN]\",\"notificationBody\":{\"callerUserArn\":\"[USER_CALLER_ARN]\",\"originalReference\":\"xxx\",\"commitId\":\"yyy\",\"repository\":{\"repositoryName\":\"[REPOSITORY_NAME]\",\"repositoryId\":\"[REPOSITORY_ID]\",\"repositoryDescription\":\"[REPOSITORY_DESCRIPTION]\",\"region\":\"[REPOSITORY_AWS_REGION]\",\"commonCloneUrl\":\"[COMMON_CLONE_URL]\",\"commonGitCloneUrl\":\"[COMMON_GIT_CLONE_URL]\"},\"reference\":{\"commit\":\"c730d4d756136df6b34e322214e242491660c280\",\"ref\":\"refs/heads/master\"}},\"eventTriggerName\":\"[TRIGGER_NAME]\",\"eventPartNumber\":1,\"codecommit\":{\"references\":[{\"ref\":\"xxx\",\"created\":true,\"commit\":\"yyy\"}]},\"eventTriggerConfigId\":\"988e170d-16ab-4858-b49c-b9198a27647b\",\"eventSourceARN\":\"arn:aws:codecommit:us-east-1:999999999999:my-repository\"}]}",
	"Timestamp": "2016-05-02T00:01:29.301Z",
	"SignatureVersion": "1",
	"Signature": "[SIGNATURE]",
	"SigningCertURL": "https://sns.us-east-1.amazonaws.com/SimpleNotificationService-[CERT_ID].pem",
	"UnsubscribeURL": "https://sns.us-east-1.amazonaws.com/?Action=Unsubscribe&SubscriptionArn=arn:aws:sns:us-east-1:123456789012:repo:b1f045f6-1de4-45f7-98ff-2c39bf5c845a:my-repository:08061305-1c1d-4d34-9fec-575ac0124188"
}
*/
//@formatter:on

public class AWSCodeCommitSnsNotificationRepositoryInfo extends RepositoryInfo {
	/**
	 * RepositoryInfoFactory compares the values of the SNS message-type header against this, and
	 * it matches the Type value in the schema above.
	 */
	public static final String AWS_SNS_MESSAGE_TYPE = "Notification";

	@JsonAutoDetect
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class AwsRecord {
		/**
		 * The record's eventSourceARN, the CodeCommit repository ARN in the sample, is kept as
		 * repositoryARN; other record keys are dropped because of ignoreUnknown.
		 */
		@JsonProperty("eventSourceARN")
		public String repositoryARN;
		@JsonProperty("awsRegion")
		public String awsRegion;

		public String getRepositoryARN() {
			return repositoryARN;
		}
	}

	@JsonAutoDetect
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class AwsMessage {
		/**
		 * One entry per record in the decoded Message; stays null if the Records key is absent.
		 */
		@JsonProperty("Records")
		public List<AwsRecord> records;
	}

	/**
	 * Envelope keys with no matching field, such as MessageId and TopicArn, are skipped because
	 * unknown properties do not fail deserialization.
	 */
	@JsonProperty("Type")
	public String type;
	@JsonProperty("Timestamp")
	public String timestamp;
	@JsonProperty("SignatureVersion")
	public String signatureVersion;
	@JsonProperty("Signature")
	public String signature;
	@JsonProperty("SigningCertURL")
	public String signingCertURL;
	@JsonProperty("UnsubscribeURL")
	public String unsubscribeURL;
	/**
	 * Raw JSON text, still escaped as a string inside the envelope; read it through getAwsMessage.
	 */
	@JsonProperty("Message")
	public String message;

	/**
	 * Reports the envelope Type, for example Notification, as the event, so the inherited
	 * isSupportedEventType keeps returning true.
	 */
	@Override
	public String getEvent() {
		return type;
	}

	@Override
	public Set<IntegrationType> getIntegrationType() {
		return Sets.immutableEnumSet(IntegrationType.AWS);
	}

	/**
	 * Parses message anew on every call, with no caching; any parse failure surfaces as
	 * AwsSnsWrongNotificationException rather than null.
	 */
	public AwsMessage getAwsMessage(){
		return RepositoryInfoFactory.parseSnsNotificationRequestMessagePart(this.message);
	}
}
