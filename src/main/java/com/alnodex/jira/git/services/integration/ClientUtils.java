package com.alnodex.jira.git.services.integration;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Static helpers for reading JSON fields and for turning identifiers into strings that
 * java.net.URI accepts.
 */
public final class ClientUtils {

    // cannot be instantiated, this will throw in case someone will try it
    private ClientUtils(){
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }


    /**
     * JSONObject.NULL.equals is also true for a Java null, so both a JSON null and a plain null
     * yield null and never reach toString.
     */
    @Nullable
    public static String objToString(@Nullable final Object obj) {
        return JSONObject.NULL.equals(obj) ? null : obj.toString();
    }

    /**
     * <p>For a JSONObject will retrieve a field by name and convert it to the String.</p>
     *
     * <p>JSON nulls and missing fields are returned as {@code null}.</p>
     *
     * @param jsonObject JSON object.
     * @param fieldName specified field name.
     * @return specified field as string or null if field's not available.
     */
    @Nullable
    public static String jsonFieldToString(@Nonnull JSONObject jsonObject, @Nonnull String fieldName){
        return objToString(jsonObject.opt(fieldName));
    }

    /**
     * @param id identifier to sanitize
     * @return a sanitized value of the {@code id}, or the {@code id} itself if it can't be made a valid URI
     */
    public static String sanitizeId(String id) {
        if (StringUtils.isNotEmpty(id)) {
            try {
                // First try: fully decode, then re-encode only the spaces. For example "a+b%2Fc"
                // decodes to "a b/c" and becomes "a%20b/c".
                String decodedId = URLDecoder.decode(id, StandardCharsets.UTF_8.name());
                String sanitizeId = decodedId.replace(" ", "%20"); // replacing extra spaces with an encoded text
                if (isValidURL(sanitizeId)) {
                    return sanitizeId;
                }
                // Second try works on the raw id, for when decoding yields characters URI rejects.
                // For example "50%25" decodes to "50%", which is not a valid URI, while the raw
                // form is.
                sanitizeId = id.replace("+", "%20"); // "+" is treated as an encoded space
                sanitizeId = sanitizeId.replace("%2F", "/"); // encoded slashes are turned back into "/"
                if (!isValidURL(sanitizeId)) {
                    // Neither form parses, so the caller gets the input unchanged.
                    return id;
                }
                return sanitizeId;
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                return id;
            }
        } else {
            return id;
        }
    }

    /**
     * Checks java.net.URI syntax only. Relative strings and strings without a scheme still count
     * as valid.
     */
    private static boolean isValidURL(String url) {
        try {
            new URI(url);
            return true;
        } catch  (URISyntaxException ex) {
            return false;
        }
    }
}
