/*
 * Exposes a fixed base URL as the context path and URL-encodes query values for templates.
 */
package com.alnodex.jira.git.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.lang.StringUtils;

public class MockVelocityContextRequest {
    private String baseUrl = null;

    public MockVelocityContextRequest(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getContextPath() {
        return baseUrl;
    }

    public String encodeQueryParam(String value) throws UnsupportedEncodingException {
        // Null becomes an empty string and surrounding whitespace is stripped before UTF-8
        // encoding.
        return URLEncoder.encode(StringUtils.stripToEmpty(value), "UTF8");
    }
}
