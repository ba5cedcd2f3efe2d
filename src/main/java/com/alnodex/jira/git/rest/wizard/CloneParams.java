/*
 * Holds the wizard's clone request as immutable values. The Builder turns multipart FileParts into
 * these values and resolves the SSH key and passphrase through KeyManager. Secret-bearing fields
 * hold EncryptedString and default to EncryptedString.NULL, so they are never null. Callers feed
 * the parts into the Builder, then call build. Only key contacts KeyManager, and it may throw when
 * a passphrase is required but none is available.
 */
package com.alnodex.jira.git.rest.wizard;

import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.alnodex.jira.git.services.ssh.KeyManager;
import com.alnodex.jira.git.utils.EncryptedString;

import javax.annotation.Nonnull;
import javax.xml.bind.annotation.XmlElement;

/**
 * Every field is final and set once by the constructor; the Builder is the intended way to fill
 * them.
 */
public class CloneParams {
    @XmlElement
    private final String origin;
    @XmlElement
    private final Boolean doCheckOnly;
    /**
     * The id of a stored SSH key. When it is set, keySource is cleared by Builder.key.
     */
    @XmlElement
    private final Integer keyAssociation;
    @XmlElement @Nonnull
    private final EncryptedString keySource;
    @XmlElement
    private final String username;
    @XmlElement @Nonnull
    private final EncryptedString passphrase;
    @XmlElement @Nonnull
    private final EncryptedString password;
    @XmlElement
    private final boolean disableSslVerification;

    public CloneParams(String origin, Boolean doCheckOnly, Integer keyAssociation, @Nonnull EncryptedString keySource,
                       String username, @Nonnull EncryptedString passphrase, @Nonnull EncryptedString password,
                       boolean disableSslVerification) {
        this.origin = origin;
        this.doCheckOnly = doCheckOnly;
        this.keyAssociation = keyAssociation;
        this.keySource = keySource;
        this.username = username;
        this.passphrase = passphrase;
        this.password = password;
        this.disableSslVerification = disableSslVerification;
    }

    public String getOrigin() {
        return origin;
    }

    public Boolean getDoCheckOnly() {
        return doCheckOnly;
    }

    public Integer getKeyAssociation() {
        return keyAssociation;
    }

    public EncryptedString getKeySource() {
        return keySource;
    }

    public String getUsername() {
        return username;
    }

    public EncryptedString getPassphrase() {
        return passphrase;
    }

    public EncryptedString getPassword() {
        return password;
    }

    public boolean getDisableSslVerification() {
        return disableSslVerification;
    }

    public static class Builder {
        private final KeyManager keyManager;

        private String origin;
        private Boolean doCheckOnly;
        private Integer keyAssociation;
        private @Nonnull EncryptedString keySource = EncryptedString.NULL;
        private String username;
        private @Nonnull EncryptedString passphrase = EncryptedString.NULL;
        private @Nonnull EncryptedString password = EncryptedString.NULL;
        private boolean disableSslVerification;

        public Builder(KeyManager keyManager) {
            this.keyManager = keyManager;
        }

        /**
         * Unlike doCheckOnly and disableSslVerification, this dereferences the part, so the
         * origin, username and password parts must be present.
         */
        public Builder origin(FilePart partOrigin) {
            this.origin = partOrigin.getValue();
            return this;
        }

        public Builder doCheckOnly(FilePart partDoCheckOnly) {
            // A missing part gives false, not null, and a value other than "true" (case ignored)
            // also gives false. doCheckOnly stays null only if this method is never called.
            this.doCheckOnly = null != partDoCheckOnly && Boolean.parseBoolean(partDoCheckOnly.getValue());
            return this;
        }

        public Builder username(FilePart partUsername) {
            this.username = partUsername.getValue();
            return this;
        }

        public Builder password(FilePart partPassword) {
            this.password = EncryptedString.make(partPassword.getValue());
            return this;
        }

        public Builder disableSslVerification(FilePart partDisableSslVerification) {
            this.disableSslVerification = null != partDisableSslVerification &&
                    Boolean.parseBoolean(partDisableSslVerification.getValue());
            return this;
        }

        /**
         * The passphrase and key id are read first because the key lookup below depends on both. A
         * non-numeric key id part makes Integer.valueOf throw NumberFormatException.
         */
        public Builder key(FilePart partSshKeyId, FilePart keySource, FilePart keyFile, FilePart partPassphrase) {
            this.passphrase = EncryptedString.make(null != partPassphrase ? partPassphrase.getValue() : null);
            this.keyAssociation = null != partSshKeyId ? Integer.valueOf(partSshKeyId.getValue()) : null;

            this.keySource = EncryptedString.make(null != keySource ? keySource.getValue() : null);
            // A key pasted in keySource wins. With no pasted key, KeyManager supplies one from the
            // stored key id or the uploaded file.
            if (this.keySource.isEmpty()) {
                this.keySource = keyManager.getPrivateKey(keyAssociation, keyFile);
                // The stored key's passphrase is used only when the request gave none, so a
                // passphrase typed by the user overrides the saved one.
                if (null != keyAssociation && passphrase.isEmpty()) {
                    this.passphrase = keyManager.getKey(keyAssociation).getEncryptedPassPhrase();
                }
            }
            // Runs after any stored passphrase has been filled in, so a stored key with a saved
            // passphrase passes this check. An encrypted key with no passphrase anywhere aborts
            // the build here.
            if (passphrase.isEmpty() && keyManager.needPassphrase(this.keySource)) {
                throw new IllegalStateException("Need SSH Passphrase");
            }
            // A stored key is referenced by id only: the key text loaded above is dropped, and the
            // built params carry keyAssociation with keySource set to NULL.
            if (null != keyAssociation) {
                this.keySource = EncryptedString.NULL;
            }
            return this;
        }

        /**
         * If key was never called, the key fields stay at their defaults: no association, and NULL
         * source and passphrase.
         */
        public CloneParams build() {
            return new CloneParams(origin, doCheckOnly, keyAssociation, keySource, username, passphrase, password, disableSslVerification);
        }
    }
}
