/*
 * Hands out fresh HMAC-SHA256, -384 and -512 Mac objects by cloning one prototype per algorithm
 * built at class load, so callers never share a stateful Mac. Each returned Mac is uninitialized:
 * call init with a key before use.
 */
package com.alnodex.common.util.httpplumbing;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;

public class Macs {

    /**
     * If an algorithm is unavailable or its Mac cannot be cloned, getMac throws during class
     * initialization and the class becomes unusable.
     */
    private static final Mac hmacSha256Prototype = getMac("HmacSHA256");
    private static final Mac hmacSha384Prototype = getMac("HmacSHA384");
    private static final Mac hmacSha512Prototype = getMac("HmacSHA512");

    private static Mac getMac(String s) {
        try {
            return (Mac) Mac.getInstance(s).clone();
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
