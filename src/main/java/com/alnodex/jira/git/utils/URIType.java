/*
 * Classifies a git URI by the JGit transport that would handle it. The first registered
 * TransportProtocol that accepts the URI is found, the name of its enclosing class is compared
 * with each constant's stored class name, and no match gives UNKNOWN.
 */
package com.alnodex.jira.git.utils;

import java.net.URISyntaxException;

import org.eclipse.jgit.transport.Transport;
import org.eclipse.jgit.transport.TransportProtocol;
import org.eclipse.jgit.transport.URIish;

public enum URIType {

    SSH("org.eclipse.jgit.transport.TransportGitSsh"),
    HTTP("org.eclipse.jgit.transport.TransportHttp"),
    LOCAL("org.eclipse.jgit.transport.TransportBundleFile"),
    GIT("org.eclipse.jgit.transport.TransportGitAnon"),
    /**
     * UNKNOWN has no class name, so the loop in parseUri never matches it and it is returned only
     * as the fallback.
     */
    UNKNOWN;

    private String clazz;

    URIType() {}

    URIType(String clazz) {
        this.clazz = clazz;
    }

    public static URIType parseUri(String uri) throws URISyntaxException {
        URIish uriish = new URIish(uri);
        return parseUri(uriish);
    }

    public static URIType parseUri(URIish uriish) {
        String protocolClass = getProtocolClass(uriish);
        for (URIType uritype : values()) {
            if (uritype.clazz != null && uritype.clazz.equals(protocolClass)) {
                return uritype;
            }
        }
        return UNKNOWN;
    }
    
    private static String getProtocolClass(URIish uriish) {
        TransportProtocol protocol = canHandle(uriish);
        if (protocol == null) {
            return null;
        } else {
            // The name compared is that of the class enclosing the protocol object, not the
            // protocol's own class.
            return protocol.getClass().getEnclosingClass().getCanonicalName();
        }
    }

    private static TransportProtocol canHandle(final URIish uri) {
        for (TransportProtocol ref : Transport.getTransportProtocols()) {
            if (ref.canHandle(uri, null, null))
                return ref;
        }
        return null;
    }
}
