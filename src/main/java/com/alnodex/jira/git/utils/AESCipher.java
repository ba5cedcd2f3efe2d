package com.alnodex.jira.git.utils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the stored secrets (passwords, tokens, private keys) with AES-GCM. The key belongs to
 * the installation: it is generated on first use and kept in "data/git-plugin/secret.key" under
 * the home folder named by the "jira.home" system property, so values encrypted by one run decrypt
 * in the next. An encrypted value is Base64 of the 12-byte IV followed by the ciphertext. Null and
 * empty values pass through unchanged.
 */
public final class AESCipher {

    static final String HOME_PROPERTY = "jira.home";
    private static final String KEY_FILE = "data/git-plugin/secret.key";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private static SecretKey key;

    private AESCipher() {
    }

    public static String encrypt(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length)
                    .put(iv).put(encrypted).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Can't encrypt a secret", e);
        }
    }

    /**
     * @throws IllegalStateException when the value was not encrypted with this installation's key
     */
    public static String decrypt(String encryptedValue) {
        if (encryptedValue == null || encryptedValue.isEmpty()) {
            return encryptedValue;
        }
        try {
            byte[] data = Base64.getDecoder().decode(encryptedValue);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("Can't decrypt a stored secret", e);
        }
    }

    /**
     * Reads the installation's key, creating it on first use (readable by the owner only).
     */
    private static synchronized SecretKey getKey() {
        if (key != null) {
            return key;
        }
        String home = System.getProperty(HOME_PROPERTY);
        if (home == null || home.isEmpty()) {
            throw new IllegalStateException("The system property " + HOME_PROPERTY + " names no home folder for the secret key");
        }
        Path keyFile = Paths.get(home, KEY_FILE);
        try {
            if (!Files.exists(keyFile)) {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256, RANDOM);
                Files.createDirectories(keyFile.getParent());
                Path tmp = Files.createTempFile(keyFile.getParent(), "secret", ".tmp");
                Files.write(tmp, Base64.getEncoder().encode(generator.generateKey().getEncoded()));
                try {
                    // Fails rather than replaces when another process wrote the key meanwhile.
                    Files.move(tmp, keyFile);
                } catch (FileAlreadyExistsException e) {
                    Files.delete(tmp);
                }
            }
            key = new SecretKeySpec(Base64.getDecoder().decode(Files.readAllBytes(keyFile)), "AES");
            return key;
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("Can't read or create the secret key " + keyFile, e);
        }
    }
}
