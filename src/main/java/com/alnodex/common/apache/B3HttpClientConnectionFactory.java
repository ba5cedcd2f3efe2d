package com.alnodex.common.apache;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URL;

import org.eclipse.jgit.transport.http.HttpConnection;
import org.eclipse.jgit.transport.http.apache.HttpClientConnectionFactory;
import org.eclipse.jgit.util.HttpSupport;

/**
 * JGit HTTP connections made with Apache httpclient 4.5 instead of the JDK's HttpURLConnection.
 * The proxy comes from the JVM's proxy selector (the {@code http(s).proxyHost/proxyPort/nonProxyHosts}
 * settings) when JGit does not name one; proxy credentials are answered from the
 * {@code http(s).proxyUser/proxyPassword} settings and the JVM authenticator that
 * {@code ProxyManager.setProxyIfNeeded()} installs.
 */
public class B3HttpClientConnectionFactory extends HttpClientConnectionFactory {

    @Override
    public HttpConnection create(URL url) throws IOException {
        return create(url, null);
    }

    @Override
    public HttpConnection create(URL url, Proxy proxy) throws IOException {
        if (proxy == null) {
            ProxySelector selector = ProxySelector.getDefault();
            proxy = (selector == null) ? Proxy.NO_PROXY : HttpSupport.proxyFor(selector, url);
        }
        return super.create(url, proxy);
    }
}
