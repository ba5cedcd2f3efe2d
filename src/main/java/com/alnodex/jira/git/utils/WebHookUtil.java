/*
 * Checks a webhook signature header of the form name=hex. It recomputes an HMAC-SHA1 or
 * HMAC-SHA256 of the payload keyed with the secret, hex-encodes it and compares the result with
 * the hex value from the header. A missing secret, a bad header format, an unsupported hash name
 * or an exception during computing is logged and returns false.
 */
package com.alnodex.jira.git.utils;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.annotation.Nonnull;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebHookUtil {

    private static final Logger log = LoggerFactory.getLogger(WebHookUtil.class);

    /**
     * signHeader is split before the try, so it must be non-null.
     * A null payload or a bad hash name ends in the catch and returns false.
     */
    public static boolean checkGithubSignature(String webhookSecret, String payload, @Nonnull String signHeader) {
        if (StringUtils.isBlank(webhookSecret)) {
            log.error("Can't calculate webhook signature because there is no PEM certificate for it.");
            return false;
        }
        // Splitting sha256=ab12 gives [sha256, ab12]. A value with a second "=" or with none fails
        // the length check, and so does an empty hex part, because split drops the trailing empty
        // string.
        String[] signProps = signHeader.split("=");
        if (signProps.length != 2) {
            log.error("Wrong signature format. It's expected strings like 'sha1=1a2b..3c' or 'sha256=1a2b..3c'");
            return false;
        }
        String hashName = signProps[0];
        String signature = signProps[1];
        try {
            String actualSignature = calcSignature(hashName, webhookSecret, payload);
            // MessageDigest.isEqual takes time independent of where the bytes first differ. The
            // match is case-sensitive against lowercase hex, so an uppercase signature fails.
            return MessageDigest.isEqual(signature.getBytes(StandardCharsets.UTF_8),
                    actualSignature.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            log.error("Can't calculate webhook signature: hashName="+hashName+", signature="+signature+", payload="+ LogUtils.sanitizeUserData(payload), e);
        }
        return false;
    }

    private static String calcSignature(String hashName, String secret, String payload)
            throws NoSuchAlgorithmException, InvalidKeyException {
        if (hashName == null || !hashName.matches("^[Ss][Hh][Aa](1|256)$")) {
            throw new IllegalArgumentException("hashName");
        }
        // The regex allows any letter case, so Sha256 becomes HmacSHA256.
        String algorithm = "Hmac" + hashName.toUpperCase();
        Mac hmac = Mac.getInstance(algorithm);
        hmac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), algorithm));
        byte[] signature = hmac.doFinal(payload.getBytes(StandardCharsets.UTF_8));
        return Hex.encodeHexString(signature);
    }
}
