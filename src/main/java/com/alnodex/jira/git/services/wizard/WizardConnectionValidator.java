/*
 * Checks a Git remote URL entered in a setup wizard before it is used. The caller sets the URL,
 * HTTP user and password, private key, passphrase, timeout and SSL flag through chained setters,
 * then calls a check. validateOrigin classifies the URL, probes the host and fills a
 * CheckConnectionResult. validate opens an SSH or HTTP fetch connection, and validateRepoExistence
 * runs ls-remote. Every path starts in newURIish, which may copy credentials out of the URL and
 * rewrite url, so the fields are shared state that validation itself changes. JGit probes use a
 * throwaway git dir under the JIRA temp directory, whose config may receive http.sslVerify=false.
 */
package com.alnodex.jira.git.services.wizard;

import com.alnodex.common.util.SslFixer;
import com.alnodex.jira.git.exceptions.GitPluginException;
import com.alnodex.jira.git.exceptions.HttpConnectionException;
import com.alnodex.jira.git.exceptions.SshConnectionException;
import com.alnodex.jira.git.exceptions.SslHandshakeException;
import com.alnodex.jira.git.exceptions.repository.InvalidHostException;
import com.alnodex.jira.git.exceptions.repository.InvalidOriginException;
import com.alnodex.jira.git.exceptions.ssh.InvalidPrivateKeyException;
import com.alnodex.jira.git.rest.wizard.CheckConnectionResult;
import com.alnodex.jira.git.services.ssh.MyTransportConfigCallback;
import com.alnodex.jira.git.services.ssh.factories.SshSessionFactoryFactory;
import com.alnodex.jira.git.services.ssh.factories.sshd.SshdSessionFactoryFactory;
import com.alnodex.jira.git.utils.EncryptedString;
import com.alnodex.jira.git.utils.JiraUtils;
import com.alnodex.jira.git.utils.URIType;
import com.alnodex.jira.git.utils.ValidationUtil;
import com.alnodex.jira.git.utils.credentials.CredentialsHelper;
import com.alnodex.jira.git.utils.credentials.SpyCredentialsProvider;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jgit.api.LsRemoteCommand;
import org.eclipse.jgit.api.TransportCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.errors.NotSupportedException;
import org.eclipse.jgit.errors.TransportException;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryBuilder;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.Connection;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.FetchConnection;
import org.eclipse.jgit.transport.RemoteSession;
import org.eclipse.jgit.transport.SshSessionFactory;
import org.eclipse.jgit.transport.SshTransport;
import org.eclipse.jgit.transport.Transport;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.util.FS;
import org.eclipse.jgit.util.HttpSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WizardConnectionValidator {

    /**
     * Relative name that getJiraTemporaryDirectory joins onto the JIRA temp directory; the
     * resulting path is handed to JGit as the git dir of each one-off repository.
     */
    public static final String TEMP_FOLDER_WHICH_WILL_NOT_BE_CREATED = "./nofile";

    private static final Logger log = LoggerFactory.getLogger(WizardConnectionValidator.class);

    private static final int DEFAULT_SSH_PORT = 22;
    /**
     * Default for gitOperationsTimeoutSeconds, in seconds. Socket, SSH session and
     * HttpURLConnection timeouts multiply it by 1000 (60 gives 60000 ms), while JGit transports
     * and commands receive the seconds value directly.
     */
    private static final int IO_TIMEOUT = 60;

    private static final Pattern AWS_WRONG_CREDENTIALS_ERROR = Pattern.compile("(https|http)://git-codecommit.*(: authentication not supported)");
    private String url;
    /**
     * Filled by validateHost when an HTTP request answers 301, or by setRedirectUrl;
     * validateOrigin reports it and reparses it for the credential and SSH checks.
     */
    private String redirectUrl;
    private String httpUser;

    /**
     * Outcome of isHttpAuthenticationRequired: NONE when the refs can be read or the probe fails
     * with a plain IOException, and one of the two REQUIRED values when the server asked for
     * credentials and the transport then failed.
     */
    public enum RequiredCredentials {
        NONE,
        REQUIRED_AMAZON_CREDENTIALS,
        REQUIRED_LOGIN_PASSWORD
    }

    /**
     * Starts as EncryptedString.NULL rather than null, so isEmpty and decrypt can be called
     * without null checks; newURIish replaces it with a password found in the URL when it is still
     * empty.
     */
    @Nonnull
    private EncryptedString httpPassword = EncryptedString.NULL;


    /**
     * When non-empty and a session factory is supplied, SSH checks use a single-key factory built
     * from it and the passphrase. validateRepoExistence tests it with EncryptedString.isNull
     * rather than isEmpty.
     */
    @Nonnull
    private EncryptedString privateKey = EncryptedString.NULL;


    @Nonnull
    private EncryptedString passphrase = EncryptedString.NULL;


    /**
     * Seconds; Socket.connect and HttpURLConnection treat a millisecond timeout of 0 as no limit.
     */
    private int gitOperationsTimeoutSeconds = IO_TIMEOUT;

    /**
     * When true, probe repositories get http.sslVerify=false in their config, and direct HTTPS
     * probes go through SslFixer.ignoreCertificateErrors.
     */
    private boolean disableSslVerification;

    private final JiraUtils jiraUtils;

    public WizardConnectionValidator(JiraUtils jiraUtils) {
        this.jiraUtils = jiraUtils;
    }

    /**
     * Each setter returns this so the wizard can chain them before calling a validation method.
     */
    public WizardConnectionValidator setGitOperationsTimeoutSeconds(int gitOperationsTimeoutSeconds) {
        this.gitOperationsTimeoutSeconds = gitOperationsTimeoutSeconds;
        return this;
    }

    public WizardConnectionValidator setUrl(String url) {
        this.url = url;
        return this;
    }

    public WizardConnectionValidator setPrivateKey(@Nonnull EncryptedString privateKey) {
        this.privateKey = privateKey;
        return this;
    }

    public WizardConnectionValidator setHttpUser(String httpUser) {
        this.httpUser = httpUser;
        return this;
    }

    public WizardConnectionValidator setHttpPassword(@Nonnull EncryptedString httpPassword) {
        this.httpPassword = httpPassword;
        return this;
    }

    public WizardConnectionValidator setPassphrase(@Nonnull EncryptedString passphrase) {
        this.passphrase = passphrase;
        return this;
    }

    public WizardConnectionValidator setDisableSslVerification(boolean disableSslVerification) {
        this.disableSslVerification = disableSslVerification;
        return this;
    }

    public String getHttpUser() {
        return httpUser;
    }

    public String getUrl() {
        return url;
    }


    /**
     * Path of a "nofile" folder inside the JIRA temp directory, used as git dir for temporary repositories.
     */
    private String getJiraTemporaryDirectory() {
        // Paths.get joins without normalising, so a Unix temp dir "/tmp" yields "/tmp/./nofile".
        return Paths.get(jiraUtils.getJiraTemporaryDirectory(), TEMP_FOLDER_WHICH_WILL_NOT_BE_CREATED).toString();
    }

    /**
     * WARNING!!! This method can fail with creation file in JIRA temp directory
     * This method can modify stored credentials above object.
     *
     * @param sessionFactory           required for SSH checks
     */
    public void validate(SshdSessionFactoryFactory sessionFactory) {
        // Throws InvalidOriginException when url cannot be parsed; may already have moved URL
        // credentials into httpUser and httpPassword.
        URIish uriish = newURIish();

        URIType uriType = URIType.parseUri(uriish);
        switch (uriType) {
            case SSH:
                // The boolean result is ignored; a failure surfaces only as
                // InvalidPrivateKeyException or SshConnectionException.
                isSshConnectionValid(uriish, sessionFactory);
                break;
            case HTTP:
                if (StringUtils.isEmpty(httpUser) && StringUtils.isNotEmpty(uriish.getUser())) {
                    httpUser = uriish.getUser();
                    uriish = uriish.setUser(null);
                    url = uriish.toString();
                }
                if (httpPassword.isEmpty() && StringUtils.isNotEmpty(uriish.getPass())) {
                    httpPassword = EncryptedString.make(uriish.getPass());
                    uriish = uriish.setPass(null);
                    url = uriish.toString();
                }
                checkHttpConnection(uriish);
                break;
            // Any other URIType passes without a connection attempt.
            default:
                break;
        }
    }

    /**
     * Try to check connection.
     * This validation create something file in JIRA temporary directory.
     * @param sshSessionFactoryFactory   Return session factory for SSH connection.
     * @param sshKeyId     custom SSH key.
     */
    public void validateRepoExistence(SshSessionFactoryFactory sshSessionFactoryFactory, Integer sshKeyId) {
        // Try-with-resources closes the probe repository on both success and failure.
        try (Repository repo = FileRepositoryBuilder.create(new File(getJiraTemporaryDirectory()))) {
            // With heads and tags both false, neither filter is applied, so the remote's whole ref
            // listing is requested.
            LsRemoteCommand command = new LsRemoteCommand(repo)
                .setHeads(false)
                .setTags(false)
                .setRemote(url)
                .setTimeout(gitOperationsTimeoutSeconds);

            // Has to run before call() so the transport reads sslVerify from this repository's
            // config.
            configureSslVerification(command, disableSslVerification);

            // An explicit private key takes precedence; otherwise the callback is built from
            // sshKeyId, which may be null.
            if (!EncryptedString.isNull(privateKey)){
                command.setTransportConfigCallback(new MyTransportConfigCallback(sshSessionFactoryFactory, privateKey, passphrase));
            } else {
                command.setTransportConfigCallback(new MyTransportConfigCallback(sshKeyId, sshSessionFactoryFactory));
            }

            // makeCredentials may return null, in which case the command keeps JGit's default
            // provider.
            CredentialsProvider credProvider = CredentialsHelper.makeCredentials(url, httpUser, httpPassword);
            if (credProvider != null) {
                command.setCredentialsProvider(credProvider);
            }
            command.call();
        } catch (GitAPIException exception) {
            throw new InvalidOriginException(url, exception);
        } catch (Exception exception) {
            throw new IllegalStateException("Unexpected exception during check new repo origin", exception);
        }
    }

    /**
     * Writes config only when the flag is true; a failed save is logged and not rethrown, so the
     * command still runs.
     */
    private static void configureSslVerification(TransportCommand<?, ?> childCommand, boolean disableSslVerification) {
        final StoredConfig config = childCommand.getRepository().getConfig();
        if (disableSslVerification) {
            config.setBoolean("http", null, "sslVerify", false);
            try {
                config.save();
            } catch (IOException e) {
                log.error("Can't save repository configuration", e);
            }
        }
    }

    /**
     * check if repository URI is valid and reachable
     */
    public void validateOrigin(CheckConnectionResult response) {
        // The order is parse, reject UNKNOWN, probe the host, apply any redirect, then run the
        // type-specific check. setSuccess(true) is reached only if every step returns normally.
        URIish uriish = newURIish();

        URIType uriType = URIType.parseUri(uriish);

        if (uriType == URIType.UNKNOWN)
            throw new InvalidOriginException(url);

        try {
            // SSL handshake or peer verification failures are not fatal; they flag that
            // verification must be disabled and validation goes on. Any other failure, such as an
            // unreachable host, becomes InvalidHostException.
            validateHost(uriish);
        } catch (SSLHandshakeException | SslHandshakeException | SSLPeerUnverifiedException ex) {
            response.setNeedDisabledSslVerification(true);
        } catch (Exception ex) {
            throw new InvalidHostException(url, ex);
        }

        if (StringUtils.isNotEmpty(redirectUrl)) {
            try {
                // From here the HTTP credential probe and the SSH check use the redirected URI,
                // while setType still reports the type of the original URL.
                uriish = new URIish(redirectUrl);
                response.setRedirect(redirectUrl);
            } catch (URISyntaxException ex) {
                throw new InvalidOriginException(redirectUrl, ex);
            }
        }

        response.setType(uriType.toString());
        if (uriType == URIType.HTTP) {
            try {
                // An HttpConnectionException is swallowed only when an SSL problem was already
                // flagged, leaving that flag as the reported cause; otherwise it propagates and
                // success is never set.
                response.setTypeOfRequiredCredentials(isHttpAuthenticationRequired(uriish));
            } catch (HttpConnectionException ex) {
                log.error("Can't check whether HTTP Auth is required or not", ex);
                if (!response.isNeedDisabledSslVerification()) {
                    throw ex;
                }
            }
        }

        if (uriType == URIType.SSH) {
            // Passes a null factory, so only the default SSH session factory is tried; true means
            // that connection failed.
            response.setSshKeyNotConfigured(isSSHKeyConfigInvalid(uriish));
        }

        if (uriType == URIType.LOCAL) {
            // Local paths are checked only by the root rules; no connection is made.
            ValidationUtil.RootValidationUtil.validateLocalRoot(uriish.getPath());
        }
        response.setSuccess(true);
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    private URIish newURIish() {
        URIish uriish;

        try {
            uriish = new URIish(url);
        } catch (URISyntaxException ex) {
            throw new InvalidOriginException(url, ex);
        }

        // Get credentials from URI if they are not set explicitly.
        if (StringUtils.isEmpty(httpUser) && StringUtils.isNotEmpty(uriish.getUser())) {
            httpUser = uriish.getUser();
        }
        if (httpPassword.isEmpty() && StringUtils.isNotEmpty(uriish.getPass())) {
            httpPassword = EncryptedString.make(uriish.getPass());
        }

        if (uriish.getUser() != null && (uriish.getUser().contains("\\") || uriish.getUser().contains("%5C") || uriish.getUser().contains("%5c"))) {
            uriish = uriish.setUser(null);
            url = uriish.toString();
        }
        return uriish;
    }

    /**
     * Opens an SSH session to the remote and then a fetch connection to the repository.
     * Uses a single-key factory when a private key and a session factory are given, otherwise the default factory.
     */
    private boolean isSshConnectionValid(URIish uriish, SshdSessionFactoryFactory sessionFactory) {
        // getSession takes milliseconds, so 60 seconds becomes 60000; the transport below is given
        // seconds.
        int timeout = gitOperationsTimeoutSeconds*1000;
        FS fs = FS.DETECTED;

        // A null sessionFactory, as passed by isSSHKeyConfigInvalid, selects the JVM-wide default
        // factory even when a private key is set.
        SshSessionFactory sshSessionFactory = (!privateKey.isEmpty() && sessionFactory != null)
            ? sessionFactory.getSingleKeyFactory(privateKey, passphrase)
            : SshSessionFactory.getInstance();

        try {
            // The first session checks that an SSH login succeeds and is closed at once. A
            // separate transport then opens a fetch connection to confirm the repository path is
            // served.
            RemoteSession rs = sshSessionFactory.getSession(uriish, null, fs, timeout);
            rs.disconnect();
            try (SshTransport sshTn = (SshTransport) Transport.open(uriish)) {
                sshTn.setSshSessionFactory(sshSessionFactory);
                sshTn.setTimeout(gitOperationsTimeoutSeconds);
                // The empty body is intended: opening and closing the fetch connection is the
                // whole check.
                try (final FetchConnection connection = sshTn.openFetch()) {
                }
            }
            return true;
        } catch (TransportException | org.eclipse.jgit.errors.NotSupportedException ex) {
            // The exception type depends only on whether a wizard key was given: an empty key
            // gives InvalidPrivateKeyException, and a supplied key gives SshConnectionException.
            if (privateKey.isEmpty()) {
                throw new InvalidPrivateKeyException(ex);
            }
            throw new SshConnectionException(ex);
        }
    }

    /**
     * Opens a JGit fetch connection to the remote and reads its refs to detect connection errors.
     */
    private void checkHttpConnection(URIish uriish) {
        // The sslVerify change is saved before Transport.open so the transport picks it up; a save
        // failure is an IOException and ends as HttpConnectionException.
        try (Repository rep = new RepositoryBuilder().setGitDir(new File(getJiraTemporaryDirectory())).build()) {
            if(disableSslVerification) {
                StoredConfig config = rep.getConfig();
                config.setBoolean("http", null, "sslVerify", false);
                config.save();
            }
            try (Transport transport = Transport.open(rep, uriish)) {
                // Uses the URI as it stands after newURIish; a null provider falls back to the one
                // the transport already has.
                CredentialsProvider credProvider = CredentialsHelper.makeCredentials(uriish.toString(), httpUser, httpPassword);
                transport.setCredentialsProvider(credProvider != null ? credProvider : transport.getCredentialsProvider());
                try (final Connection connection = transport.openFetch()) {
                    connection.getRefs(); // cause connect to remote and detect all required error exceptions
                }
            }
        } catch (org.eclipse.jgit.errors.NotSupportedException nse) {
            throw new InvalidOriginException(url, nse);
        } catch (IOException ex) {
            throw new HttpConnectionException(ex);
        }
    }

    /**
     * Check whether user credentials are required. This will be required for private repositories.
     */
    @VisibleForTesting
    RequiredCredentials isHttpAuthenticationRequired(URIish uriish) {
        // The spy wraps the current credentials and records whether JGit asked it for credentials
        // during the fetch.
        final SpyCredentialsProvider credentialsProvider = new SpyCredentialsProvider(httpUser, httpPassword.decrypt());
        try (Repository rep = new RepositoryBuilder().setGitDir(new File(getJiraTemporaryDirectory())).build()) {
            if(disableSslVerification) {
                StoredConfig config = rep.getConfig();
                config.setBoolean("http", null, "sslVerify", false);
                config.save();
            }
            try (Transport transport = Transport.open(rep, uriish)) {
                transport.setCredentialsProvider(credentialsProvider);
                try (final Connection connection = transport.openFetch()) {
                    connection.getRefs(); // cause connect to remote and detect all required error exceptions
                }
            }
        } catch (TransportException te) {
            // A TransportException after credentials were requested is read as "server needs
            // auth". Without a request it is a genuine connection error and is rethrown as
            // HttpConnectionException.
            if(credentialsProvider.isInvoked()) {
                if(AWS_WRONG_CREDENTIALS_ERROR.matcher(te.getMessage()).matches()) {
                    return RequiredCredentials.REQUIRED_AMAZON_CREDENTIALS;
                }
                return RequiredCredentials.REQUIRED_LOGIN_PASSWORD;
            } else {
                throw new HttpConnectionException(te);
            }
        } catch (org.eclipse.jgit.errors.NotSupportedException nse) {
            throw new InvalidOriginException(uriish.toString(), nse);
        } catch (IOException ex) {
            // Any other IOException, for example while building the probe repository or saving its
            // config, is reported as needing no credentials.
            return RequiredCredentials.NONE;
        }
        // Reached when the refs were read, so anonymous access or the supplied credentials are
        // enough.
        return RequiredCredentials.NONE;
    }

    /**
     * Returns true if an SSH connection with the default session factory fails.
     */
    private boolean isSSHKeyConfigInvalid(URIish uriish) {
        // Exceptions that are not GitPluginException propagate to the caller.
        try {
            isSshConnectionValid(uriish, null);
            return false;
        } catch (GitPluginException ex) {
            return true;
        }
    }

    /**
     * Verify that the host is reachable: HTTP URLs are requested (following permanent redirects),
     * other URLs get a plain socket connection to the guessed port.
     *
     * @param uriish URL of the host
     * @throws IOException the host can't be reached
     */
    @VisibleForTesting
    void validateHost(URIish uriish) throws IOException {
        // Caps the hops at five. For example, if A answers 301 to B and B answers 200, the first
        // pass sets redirectUrl to B and the second returns null, which ends the loop. After five
        // 301s in a row, redirectUrl holds the fifth Location, which is never requested.
        final int REDIRECTION_ATTEMPTS = 5;

        URIType uriType = URIType.parseUri(uriish);

        if (uriType == URIType.HTTP) {
            ProxySelector proxySelector = ProxySelector.getDefault();
            String location = url;
            for (int count = 0; null != location && count < REDIRECTION_ATTEMPTS ; count++) {
                location = tryHttpConnection(proxySelector, location);
                if (null != location) {
                    redirectUrl = location;
                    log.error("Redirect #{} to {}", count, redirectUrl);
                }
            }
        } else {
            // Non-HTTP URLs only get a TCP connect; when no port can be guessed the check is
            // skipped and the method returns normally.
            Integer port = simpleGuessPort(uriish);
            if (port != null) {
                Socket clientSocket = null;
                try {
                    InetSocketAddress inetSocketAddress =
                        new InetSocketAddress(uriish.getHost(), port);
                    clientSocket = new Socket();
                    // A refused or timed-out connect throws an IOException, which validateOrigin
                    // turns into InvalidHostException; the finally block closes the socket either
                    // way.
                    clientSocket.connect(inetSocketAddress, gitOperationsTimeoutSeconds * 1000);
                } finally {
                    if (clientSocket != null) {
                        clientSocket.close();
                    }
                }
            }
        }
    }

    /**
     * Try HTTP connection to location
     * @param proxySelector proxy selector
     * @param location Target location
     * @return new location URL on a permanent redirect, otherwise null.
     * @throws IOException connection failed
     */
    @Nullable
    private String tryHttpConnection(ProxySelector proxySelector, String location) throws IOException {
        // A malformed location throws MalformedURLException, an IOException; proxyFor picks the
        // proxy the default selector gives for this URL.
        URL locationUrl = new URL(location);
        Proxy proxy = HttpSupport.proxyFor(proxySelector, locationUrl);
        HttpURLConnection conn = (HttpURLConnection) locationUrl.openConnection(proxy);
        try {
        // Affects only this HTTPS connection, not JGit transports.
        if (disableSslVerification && conn instanceof HttpsURLConnection) {
            SslFixer.ignoreCertificateErrors((HttpsURLConnection)conn);
        }
        conn.setUseCaches(false);
        conn.setRequestProperty("Accept-Encoding", "gzip");
        conn.setRequestProperty("Pragma", "no-cache");

        final int effTimeOut = gitOperationsTimeoutSeconds*1000;
        conn.setConnectTimeout(effTimeOut);
        conn.setReadTimeout(effTimeOut);

        // getResponseCode sends the request. Non-200 statuses are only logged, so a 401 or 404
        // still counts as reachable. Only a 301 yields a next location; other redirects are left
        // to HttpURLConnection's own handling.
        final int status = conn.getResponseCode();

        if ( status != HttpURLConnection.HTTP_OK) {
            log.debug("Connection to {} failed with {} response code", location, status);
        }
        return (status == HttpURLConnection.HTTP_MOVED_PERM)
                ? conn.getHeaderField("Location")
                : null;
        } finally {
            // Disconnecting in finally releases the connection both after the return and when an
            // exception is thrown.
            conn.disconnect();
        }
    }


    private Integer simpleGuessPort(URIish uriish) {
        URIType uriType = URIType.parseUri(uriish);
        if (uriish.getPort() != -1) {
            return uriish.getPort();
        } else {
            switch (uriType) {
                case SSH:
                    return DEFAULT_SSH_PORT;
                case HTTP:
                    if ("https".equals(uriish.getScheme())) {
                        return 443;
                    } else {
                        return 80;
                    }
                case GIT:
                    return 9418;
                default:
                    return null;
            }
        }
    }

}
