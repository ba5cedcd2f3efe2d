/*
 * Holds an already encrypted string, with NULL as a shared sentinel for absent values. make()
 * encrypts plaintext through AESCipher, get() and toString() expose the stored ciphertext, and
 * only decrypt() returns plaintext.
 */
package com.alnodex.jira.git.utils;

import java.io.Serializable;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * Wrapper around an encrypted string. get() returns the encrypted value,
 * decrypt() returns the decrypted one.
 *
 * Use decrypt() method instead of get() cautiously. Only if you're sure on what you do.
 */
public class EncryptedString implements Serializable {

    public final static EncryptedString NULL = new EncryptedString(null);

    /**
     * Checks identity with the sentinel, so a separately built new EncryptedString(null) is not
     * reported as null here, even though equals() matches it to NULL.
     */
    public static boolean isNull(EncryptedString enc) {
        return enc == null || enc == NULL;
    }

    public static EncryptedString make(@Nullable String nullableStr) {
        return nullableStr == null ? NULL : new EncryptedString(AESCipher.encrypt(nullableStr));
    }

    public static String get(EncryptedString enc) {
        return isNull(enc) ? null : enc.get();
    }

    /**
     * Transient, so default Java serialization does not write the stored value.
     */
    private transient String inStr;

    public EncryptedString(@Nullable String encryptedStr) {
        this.inStr = encryptedStr;
    }

    private EncryptedString() {
    }

    public String get() {
        return inStr;
    }

    public String decrypt() {
        return AESCipher.decrypt(inStr);
    }

    /**
     * True for both a null and an empty stored value.
     */
    public boolean isEmpty() {
        return StringUtils.isEmpty(inStr);
    }

    @Override
    public int hashCode() {
        return Objects.hash(inStr);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        EncryptedString that = (EncryptedString) o;
        return Objects.equals(inStr, that.inStr);
    }

    @Override
    public String toString() {
        return inStr;
    }
}
