package com.alnodex.common.indexer.sources.clients;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

/**
 * Static helpers shared by the source clients: Basic auth headers, JSON field reading and
 * repository id cleanup.
 */
public class ClientUtils {

    @Nullable
    public static Header calculateAuthHeader(final String login, final String token) {
        // A missing half of the credentials means no header at all; callers must handle null.
        // Example: "u" and "t" give "Basic dTp0".
        if (StringUtils.isNotBlank(login) && StringUtils.isNotBlank(token)) {
            return new BasicHeader("Authorization", "Basic " + toBase64(login + ":" + token));
        } else {
            return null;
        }
    }

    public static String toBase64(final String input) {
        return Base64.encodeBase64String(input.getBytes(StandardCharsets.UTF_8));
    }

    @Nullable
    public static String objToString(@Nullable final Object obj) {
        // JSONObject.NULL.equals is true for both null and JSON null, so either comes back as Java
        // null.
        return JSONObject.NULL.equals(obj) ? null : obj.toString();
    }

    @Nullable
    public static String jsonFieldToString(@Nonnull final JSONObject jsonObject, @Nonnull final String fieldName) {
        return objToString(jsonObject.opt(fieldName));
    }

    /*
     * Sanitizes the path to decode the special characters to UTF-8.
     * sanitizeId("samplerepo+") will return "samplerepo%20" correctly.
     * However,
     * sanitizeId("group/sub/repo%2Fname") will return "group/sub/repo/name" which is wrong as
     * "repo%2Fname" is one single repo name.
     */
    public static String sanitizeId(final String unknownPath) {
        // Null and empty input are returned unchanged.
        if (StringUtils.isNotEmpty(unknownPath)) {
            try {
                String localPath;
                /*
                 * first check for URL encoding
                 */
                localPath = URLDecoder.decode(unknownPath, StandardCharsets.UTF_8.name());
                /*
                 * replace " " by "%20" (valid HTTP procedure "URL encoding")
                 */
                localPath = localPath.replace(" ", "%20");
                // A fully decoded id that parses as a URI is used as is. Otherwise the raw input
                // gets a narrower rewrite, and if that still fails to parse, the raw input is
                // returned.
                if (!isValidURL(localPath)) {
                    /*
                     * Replace the "+" with "%20" as "+" is also received in some repo names with special characters
                     */
                    localPath = unknownPath.replaceAll("\\+", "%20");
                    localPath = localPath.replace("%2F", "/");
                    if (!isValidURL(localPath)) {
                        localPath = unknownPath;
                    }
                }
                return localPath;
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                return unknownPath;
            }
        } else {
            return unknownPath;
        }
    }

    /**
     * This only checks syntax: it tells whether the text parses as a URI reference and never
     * contacts anything.
     */
    private static boolean isValidURL(final String path) {
        try {
            new URI(path);
            return true;
        } catch (URISyntaxException e) {
            return false;
        }
    }
}
