/* Stand-in for the host API (class path resource lookup): only what the plug-in calls. */
package com.atlassian.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** Finds class path resources. */
public final class ClassLoaderUtils {
    private ClassLoaderUtils() {
    }

    /**
     * Looks in the thread's context class loader, then this class's loader, then the calling
     * class's loader.
     *
     * @param resourceName the path of the resource in the class path, such as "scripts/a.js"
     * @return the resource, or null if none is found
     */
    public static URL getResource(String resourceName, Class<?> callingClass) {
        String name = resourceName.startsWith("/") ? resourceName.substring(1) : resourceName;
        URL url = null;
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        if (context != null) {
            url = context.getResource(name);
        }
        if (url == null && ClassLoaderUtils.class.getClassLoader() != null) {
            url = ClassLoaderUtils.class.getClassLoader().getResource(name);
        }
        if (url == null && callingClass != null && callingClass.getClassLoader() != null) {
            url = callingClass.getClassLoader().getResource(name);
        }
        return url;
    }

    /** @return the resource opened, or null if none is found or it cannot be opened */
    public static InputStream getResourceAsStream(String resourceName, Class<?> callingClass) {
        URL url = getResource(resourceName, callingClass);
        if (url == null) {
            return null;
        }
        try {
            return url.openStream();
        } catch (IOException e) {
            return null;
        }
    }
}
