package com.alnodex.jira.git.services.gitviewer.management;

import com.atlassian.jira.user.ApplicationUser;
import com.alnodex.jira.git.ao.dao.UserPatView;
import com.alnodex.jira.git.utils.EncryptedString;

import java.util.Map;

/**
 * Personal access tokens per user and repository, keyed by repository id. Secrets arrive as
 * EncryptedString, while the AWS access key id is a plain String. getPatsCount takes no user,
 * unlike the other lookups.
 */
public interface UserPatsManager {

	/**
	 * Retrieves the user's PATs.
	 *
	 * @param user the user
	 * @return the PATs for the user
	 */
	Map<Integer, UserPatView> getPats(ApplicationUser user);

	/**
	 * Calculates PATs count.
	 *
	 * @return the PATs count.
	 */
	int getPatsCount();

	/**
	 * Retrieves the user's PAT.
	 *
	 * @param repositoryId repository id
	 * @param user         the user
	 * @return the PAT
	 */
	UserPatView getPat(Integer repositoryId, ApplicationUser user);

	/**
	 * Indicates if the user has PAT specified.
	 *
	 * @param repositoryId repository id
	 * @param user         the user
	 * @return {@code true} if the user has a PAT for the repository, {@code false} otherwise
	 */
	boolean hasPat(Integer repositoryId, ApplicationUser user);

	/**
	 * Sets a PAT value for the user and repository.
	 *
	 * @param repositoryId repository id
	 * @param pat          the PAT
	 * @param user         the user
	 */
	void setPat(Integer repositoryId, EncryptedString pat, ApplicationUser user);

	/**
	 * Sets user's AWS credentials for the user and repository.
	 *
	 * @param repositoryId   repository id
	 * @param awsAccessKeyId         the AWS access key ID
	 * @param awsSecretAccessKey     the AWS secret access key
	 * @param user           the user
	 */
	void setAwsCredentials(Integer repositoryId, String awsAccessKeyId, EncryptedString awsSecretAccessKey, ApplicationUser user);

	/**
	 * Removes unnecessary PATs from the storage.
	 */
	void cleanup();
}
