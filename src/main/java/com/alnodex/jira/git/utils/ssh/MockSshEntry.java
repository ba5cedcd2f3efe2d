/*
 * Holds an SSH key entry in memory, so code written for the stored entity can run on a key that is
 * never saved. The constructor and the EncryptedString setters keep the encrypted forms as plain
 * strings through EncryptedString.get. The EncryptedString getters wrap those strings again on
 * each call, and the raw E accessors read and write the same two fields. The deprecated plain
 * privateKey and passPhrase fields are separate and start null, because the constructor sets only
 * the encrypted ones. Anything that would reach persistence or listeners throws.
 */
package com.alnodex.jira.git.utils.ssh;

import com.alnodex.jira.git.ao.model.SshKeyEntry;
import com.alnodex.jira.git.utils.EncryptedString;

import java.beans.PropertyChangeListener;

import javax.annotation.Nonnull;

import net.java.ao.EntityManager;
import net.java.ao.RawEntity;

/**
 * In-memory SSH key entry for keys that are not stored (e.g. a key given only for one connection
 * test). Getters and setters work on plain fields; every persistence and listener method throws
 * UnsupportedOperationException.
 */
public class MockSshEntry implements SshKeyEntry {

    private String keyName;
    private String privateKey;
    private String passPhrase;
    /**
     * These two strings are the only key material the constructor fills; both the EncryptedString
     * and the raw E accessors work on them.
     */
    private String ePrivateKey;
    private String ePassPhrase;

    public MockSshEntry(String keyName, @Nonnull EncryptedString privateKey, @Nonnull EncryptedString passPhrase) {
        this.keyName = keyName;
        this.ePrivateKey = EncryptedString.get(privateKey);
        this.ePassPhrase = EncryptedString.get(passPhrase);
    }

    @Override
    public String getKeyName() {
        return keyName;
    }

    @Override
    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    @Override
    public EncryptedString getEncryptedPrivateKey() {
        // Builds a new EncryptedString from the stored string on every call, so two calls give two
        // distinct objects.
        return new EncryptedString(ePrivateKey);
    }

    @Override
    public void setEncryptedPrivateKey(@Nonnull EncryptedString privateKey) {
        this.ePrivateKey = EncryptedString.get(privateKey);
    }

    @Override
    public EncryptedString getEncryptedPassPhrase() {
        return new EncryptedString(ePassPhrase);
    }

    @Override
    public void setEncryptedPassPhrase(@Nonnull EncryptedString passPhrase) {
        this.ePassPhrase = EncryptedString.get(passPhrase);
    }

    @Override
    @Deprecated
    public String getPrivateKey() {
        // Independent of ePrivateKey: returns only what setPrivateKey stored, and null after
        // construction.
        return privateKey;
    }

    @Override
    @Deprecated
    public void setPrivateKey(String key) {
        this.privateKey = key;
    }

    @Override
    public String getEPrivateKey() {
        return ePrivateKey;
    }

    @Override
    public void setEPrivateKey(String key) {
        this.ePrivateKey = key;
    }

    @Override
    @Deprecated
    public String getPassPhrase() {
        return passPhrase;
    }

    @Override
    @Deprecated
    public void setPassPhrase(String passPhrase) {
        this.passPhrase = passPhrase;
    }

    @Override
    public String getEPassPhrase() {
        return ePassPhrase;
    }

    @Override
    public void setEPassPhrase(String ePassPhrase) {
        this.ePassPhrase = ePassPhrase;
    }

    /**
     * Not stored, so there is no ID: always 0.
     */
    @Override
    public int getID() {
        return 0;
    }

    /**
     * Throws at once like every persistence and listener method below, so code that initialises,
     * saves or listens on an entry must not be handed this class.
     */
    public void init() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void save() {
        throw new UnsupportedOperationException();
    }

    @Override
    public EntityManager getEntityManager() {
        throw new UnsupportedOperationException();
    }

    public <X extends RawEntity<Integer>> Class<X> getEntityType() {
        throw new UnsupportedOperationException();
    }

    public void addPropertyChangeListener(final PropertyChangeListener propertyChangeListener) {
        throw new UnsupportedOperationException();
    }

    public void removePropertyChangeListener(final PropertyChangeListener propertyChangeListener) {
        throw new UnsupportedOperationException();
    }
}
