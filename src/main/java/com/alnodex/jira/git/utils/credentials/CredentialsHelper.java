/*
 * Turns a repository's stored username, password, personal access token and integration type into
 * a JGit CredentialsProvider. credentialProviderFor passes the repository fields to
 * userPasswordPair, which picks the secret and fills in a default username. It then hands the
 * result to makeCredentials, which decrypts the secret and builds the provider, converting it
 * through CodeCommitHttpCredentials for CodeCommit origins. The GitHub App token comes through a
 * Supplier, so it is fetched only when that branch is taken.
 */
package com.alnodex.jira.git.utils.credentials;

import com.alnodex.jira.git.exceptions.operations.CodeCommitHttpCredentialsWrapException;
import com.alnodex.jira.git.exceptions.operations.OperationException;
import com.alnodex.jira.git.services.gitmanager.AggregatedGitManager;
import com.alnodex.jira.git.services.integration.IntegrationType;
import com.alnodex.jira.git.services.props.GProperties;
import com.alnodex.jira.git.utils.B3StringUtils;
import com.alnodex.jira.git.utils.EncryptedString;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

/**
 * Common methods for operations that require credentials
 */
public class CredentialsHelper {

    public static final String GITLAB_GITHUB_EMPTY_USERNAME_SUBSTITUTION = "oauth2";
    public static final String GITHUB_APP_EMPTY_USERNAME_SUBSTITUTION = "x-access-token";

    @Nullable
    public static CredentialsProvider credentialProviderFor(@Nonnull GProperties repository, @Nullable AggregatedGitManager integration) {
        Pair<String, EncryptedString> userPassword = userPasswordPair(
                (integration == null) ? null : integration.getIntegrationType(),
                repository.getUsername(), repository.getEncryptedPassword(), repository.getEncryptedPat(),
                () -> {
                    if (integration == null) return null;
                    // A suspended GitHub App fails the operation with OperationException instead
                    // of returning a token.
                    if (Boolean.TRUE.equals(integration.getGithubAppSuspended())) {
                        String fullDisplayName = B3StringUtils.getFullDisplayName(integration.getGithubAppOrg(), integration.getGithubAppName());
                        throw new OperationException("GitHub App '" + fullDisplayName + "' is suspended.");
                    }
                    return integration.getCachedGithubAppAccessToken();
                }
        );
        return makeCredentials(repository.getOrigin(), userPassword.getLeft(), userPassword.getRight());
    }

    @Nonnull
    public static Pair<String, EncryptedString> userPasswordPair(IntegrationType type, String username, EncryptedString password, EncryptedString pat, Supplier<EncryptedString> githubAppAccessToken) {
        // A non-empty PAT replaces the password: password "p" with PAT "t" gives "t", while an
        // empty PAT keeps "p".
        password = pat.isEmpty() ? password : pat;
        // An empty username is replaced only for GitLab, GitHub and GitHub App integrations; other
        // types keep it empty.
        if (StringUtils.isEmpty(username) && (IntegrationType.isGitLab(type) || IntegrationType.isGitHub(type) || IntegrationType.isGitHubApp(type))) {
            // A GitHub App without a PAT authenticates as x-access-token with a freshly supplied
            // app token, discarding the stored password; if a PAT is set, the PAT is kept and the
            // username becomes oauth2.
            if (pat.isEmpty() && IntegrationType.isGitHubApp(type)) {
                username = GITHUB_APP_EMPTY_USERNAME_SUBSTITUTION;
                password = githubAppAccessToken.get();
            } else {
                username = GITLAB_GITHUB_EMPTY_USERNAME_SUBSTITUTION;
            }
        }
        return Pair.of(username, password);
    }

    @Nullable
    public static CredentialsProvider makeCredentials(String gitUri, String username, @Nonnull EncryptedString password) {
        String passwd = password.decrypt();
        if (StringUtils.isNotEmpty(username)) {
            // For CodeCommit origins, CodeCommitHttpCredentials derives the username and password
            // from the given pair and URI; any failure there is rethrown unchecked as
            // CodeCommitHttpCredentialsWrapException.
            if (gitUri != null && CodeCommitHttpCredentials.isCodeCommitRepo(gitUri)) {
                try {
                    final CodeCommitHttpCredentials codeCommitHttpCredentials = new CodeCommitHttpCredentials(username, passwd, gitUri);
                    return new UsernamePasswordCredentialsProvider(codeCommitHttpCredentials.getUserName(), codeCommitHttpCredentials.getPassword());
                } catch (MalformedURLException | UnsupportedEncodingException | NoSuchAlgorithmException |
                         InvalidKeyException | CodeCommitHttpCredentialsException e) {
                    throw new CodeCommitHttpCredentialsWrapException(e);
                }
            } else {
                return new UsernamePasswordCredentialsProvider(username, passwd);
            }
        } else {
            // The username is empty here, so only a non-empty password yields a provider, with a
            // null username turned into ""; if both are empty, null is returned.
            if (StringUtils.isNotEmpty(username) || StringUtils.isNotEmpty(passwd)) {
                username = (username != null) ? username : "";
                passwd = (passwd != null) ? passwd : "";
                return new UsernamePasswordCredentialsProvider(username, passwd);
            } else {
                return null;
            }
        }
    }
}
