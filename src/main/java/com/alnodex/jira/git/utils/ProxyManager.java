/*
 * Applies the proxy host, port, login and password that B3ProxyCredentialsUtil reports for http
 * and https in two independent ways. The no-argument setProxyIfNeeded stores credentials in the
 * static PROXY_AUTH map and installs a JVM-wide Authenticator that reads it. The HttpClientBuilder
 * overload sets the proxy route and credentials of one Apache client. restoreToDefault undoes only
 * the JVM-wide part, by removing the Authenticator and clearing the map.
 */
package com.alnodex.jira.git.utils;

import com.alnodex.common.apache.B3ProxyCredentialsUtil;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.ProxyAuthenticationStrategy;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;

/*
    Handles some pecularities of JRE proxy logic.
 */
public class ProxyManager {
    
    private static final String PROTOCOL_HTTP = "http";
    private static final String PROTOCOL_HTTPS = "https";
    private static final String NON_PROXY_HOSTS = ".nonProxyHosts";
    /**
     * Keys are the lower-cased host, a colon and the port, so host PROXY1 with port 3128 gives
     * proxy1:3128 and lookups ignore host case. It is a concurrent map because the Authenticator
     * reads it from whichever thread makes a request. Entries are added only by setAuthInfo and
     * removed only by restoreToDefault.
     */
    private static final Map<String, PasswordAuthentication> PROXY_AUTH =
        new ConcurrentHashMap<String, PasswordAuthentication>();

    /**
     * Replaces the JVM-wide default Authenticator. It then answers only proxy challenges from the
     * host and port pairs registered so far, and returns null (no credentials) for anything else.
     */
    private static void setAuthInfo(final String host,
                                    final Integer port,
                                    final String httpOrHttpsProxyLogin,
                                    final String httpOrHttpsProxyPassword) {
        // The port is boxed into the key and the password converted here, so callers pass them
        // only when they are non-null.
        PROXY_AUTH.put(host.toLowerCase(Locale.ROOT) + ":" + port,
            new PasswordAuthentication(httpOrHttpsProxyLogin, httpOrHttpsProxyPassword.toCharArray()));
        // Every call installs a fresh Authenticator, but all of them read the same map, so proxies
        // registered by earlier calls still get answers.
        Authenticator.setDefault(
            new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    if (getRequestorType() == RequestorType.PROXY) {
                        PasswordAuthentication auth = PROXY_AUTH.get(
                            getRequestingHost().toLowerCase(Locale.ROOT) + ":" + getRequestingPort());
                        // A new PasswordAuthentication is built for each request because its
                        // constructor copies the password array, so a caller that zeroes the
                        // returned password leaves the stored one intact.
                        return auth == null ? null
                            : new PasswordAuthentication(auth.getUserName(), auth.getPassword());
                    } else return null;
                }
            }
        );
    }

    /**
     * Afterwards the JVM has no default Authenticator, so no proxy credentials are supplied until
     * setProxyIfNeeded registers some again.
     */
    public static void restoreToDefault() {
        Authenticator.setDefault(null);
        PROXY_AUTH.clear();
    }

    /**
     * Only a protocol whose host, port, login and password are all non-null is registered, and
     * with none complete nothing changes. If http and https name the same host and port, the https
     * credentials overwrite the http ones under the shared key.
     */
    public static void setProxyIfNeeded() {
        String httpProxyHost = B3ProxyCredentialsUtil.getHttpProxyHost(PROTOCOL_HTTP);
        Integer httpProxyPort = B3ProxyCredentialsUtil.getHttpProxyPort(PROTOCOL_HTTP);
        String httpsProxyHost = B3ProxyCredentialsUtil.getHttpProxyHost(PROTOCOL_HTTPS);
        Integer httpsProxyPort = B3ProxyCredentialsUtil.getHttpProxyPort(PROTOCOL_HTTPS);
        String httpProxyLogin = B3ProxyCredentialsUtil.getHttpProxyLogin(PROTOCOL_HTTP);
        String httpProxyPassword = B3ProxyCredentialsUtil.getHttpProxyPassword(PROTOCOL_HTTP);
        String httpsProxyLogin = B3ProxyCredentialsUtil.getHttpProxyLogin(PROTOCOL_HTTPS);
        String httpsProxyPassword = B3ProxyCredentialsUtil.getHttpProxyPassword(PROTOCOL_HTTPS);
        boolean httpProxySpecified = httpProxyHost != null && httpProxyPort != null;
        boolean httpsProxySpecified = httpsProxyHost != null && httpsProxyPort != null;
        if (httpProxySpecified && httpProxyLogin != null && httpProxyPassword != null) {
            setAuthInfo(httpProxyHost, httpProxyPort, httpProxyLogin, httpProxyPassword);
        }
        if (httpsProxySpecified && httpsProxyLogin != null && httpsProxyPassword != null) {
            setAuthInfo(httpsProxyHost, httpsProxyPort, httpsProxyLogin, httpsProxyPassword);
        }
    }

    public static String getHttpNonProxyHosts(String httpProtocol) {
        return System.getProperty(httpProtocol + NON_PROXY_HOSTS);
    }

    public static void setProxyIfNeeded(HttpClientBuilder httpClientBuilder) {
        String httpNonProxyHosts = getHttpNonProxyHosts(PROTOCOL_HTTP);
        String httpsNonProxyHosts = getHttpNonProxyHosts(PROTOCOL_HTTPS);
        // The builder switches to system properties and a SystemDefaultRoutePlanner only when an
        // exclusion list exists. The null argument makes that planner use the JVM default
        // ProxySelector, which applies the nonProxyHosts lists per target host.
        if (StringUtils.isNotEmpty(httpNonProxyHosts) || StringUtils.isNotEmpty(httpsNonProxyHosts)) {
            httpClientBuilder.useSystemProperties();
            SystemDefaultRoutePlanner routePlanner = new SystemDefaultRoutePlanner(null);
            httpClientBuilder.setRoutePlanner(routePlanner);
        }

        // http is set up before https, and both write the same builder fields, so when both are
        // configured the https proxy and credentials replace the http ones.
        setupProxy(httpClientBuilder, PROTOCOL_HTTP);
        setupProxy(httpClientBuilder, PROTOCOL_HTTPS);
    }

    private static void setupProxy(HttpClientBuilder httpClientBuilder, String protocol) {
        String proxyHost = B3ProxyCredentialsUtil.getHttpProxyHost(protocol);
        Integer proxyPort = B3ProxyCredentialsUtil.getHttpProxyPort(protocol);
        String proxyLogin = B3ProxyCredentialsUtil.getHttpProxyLogin(protocol);
        String proxyPassword = B3ProxyCredentialsUtil.getHttpProxyPassword(protocol);
        if (proxyHost != null && proxyPort != null) {
            // The proxy itself is always addressed with the http scheme, even for the https
            // setting.
            HttpHost proxy = new HttpHost(proxyHost, proxyPort, PROTOCOL_HTTP);
            httpClientBuilder.setProxy(proxy);

            if (proxyLogin != null && proxyPassword != null) {
                CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                credentialsProvider.setCredentials(new AuthScope(proxyHost, proxyPort), new UsernamePasswordCredentials(proxyLogin, proxyPassword));

                httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
                httpClientBuilder.setProxyAuthenticationStrategy(new ProxyAuthenticationStrategy());
            }
        }
    }
}
