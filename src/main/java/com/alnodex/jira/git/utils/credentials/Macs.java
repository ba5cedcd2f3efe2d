/*
 * Keeps one prototype Mac per HMAC algorithm, created once at class load, and hands out clones, so
 * callers need no new provider lookup and never share one stateful instance.
 */
package com.alnodex.jira.git.utils.credentials;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;

/**
 * Caching MAC objects for performance improvements.
 */
class Macs {

    /**
     * If an algorithm is missing or its Mac can't be cloned, getMac throws during class
     * initialization, so the class fails to load and none of the factories work.
     */
    private static final Mac hmacSha256Prototype = getMac("HmacSHA256");
    private static final Mac hmacSha384Prototype = getMac("HmacSHA384");
    private static final Mac hmacSha512Prototype = getMac("HmacSHA512");

    private static Mac getMac(final String macString) {
        try {
            // Cloning here checks early that the provider supports clone, which every factory
            // below relies on.
            return (Mac) Mac.getInstance(macString).clone();
        } catch (NoSuchAlgorithmException | CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Mac newHmacSha256() {
        try {
            return (Mac) hmacSha256Prototype.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Mac newHmacSha512() {
        try {
            return (Mac) hmacSha512Prototype.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Mac newHmacSha384() {
        try {
            return (Mac) hmacSha384Prototype.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

}
