package com.alnodex.common.apache;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads the proxy settings of the JVM for a protocol ("http" or "https"): the system properties
 * {@code <protocol>.proxyHost}, {@code .proxyPort}, {@code .proxyUser} and {@code .proxyPassword}.
 * Each getter returns null when its property is unset or empty.
 */
public final class B3ProxyCredentialsUtil {

    private B3ProxyCredentialsUtil() {
    }

    public static String getHttpProxyHost(String protocol) {
        return property(protocol, ".proxyHost");
    }

    /**
     * @return the proxy port, null when unset or not a number
     */
    public static Integer getHttpProxyPort(String protocol) {
        String port = property(protocol, ".proxyPort");
        if (port == null) {
            return null;
        }
        try {
            return Integer.valueOf(port.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static String getHttpProxyLogin(String protocol) {
        return property(protocol, ".proxyUser");
    }

    public static String getHttpProxyPassword(String protocol) {
        return property(protocol, ".proxyPassword");
    }

    private static String property(String protocol, String suffix) {
        String value = System.getProperty(protocol + suffix);
        return StringUtils.isEmpty(value) ? null : value;
    }
}
