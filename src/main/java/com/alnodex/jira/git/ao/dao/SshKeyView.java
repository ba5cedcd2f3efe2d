/*
 * Adapts a stored SshKeyEntry to the SshKey interface, converting between the entry's raw
 * encrypted fields and EncryptedString objects. Setters only change the wrapped entry, and save()
 * writes it to the database.
 */
package com.alnodex.jira.git.ao.dao;

import com.alnodex.jira.git.ao.model.SshKeyEntry;
import com.alnodex.jira.git.services.ssh.bean.SshKey;
import com.alnodex.jira.git.utils.EncryptedString;

import javax.annotation.Nonnull;

public class SshKeyView implements SshKey{
    @Nonnull SshKeyEntry wrappedEntry;

    public SshKeyView(@Nonnull SshKeyEntry wrappedEntry) {
        this.wrappedEntry = wrappedEntry;
    }

    public int getID() {
        return wrappedEntry.getID();
    }

    @Override
    public String getKeyName() {
        return wrappedEntry.getKeyName();
    }

    @Override
    public void setKeyName(String name){
         wrappedEntry.setKeyName(name);
    }

    @Override
    public EncryptedString getEncryptedPrivateKey() {
        // Builds a new EncryptedString from the stored field on each call.
        return new EncryptedString(wrappedEntry.getEPrivateKey());
    }

    @Override
    public void setEncryptedPrivateKey(@Nonnull EncryptedString privateKey) {
        wrappedEntry.setEPrivateKey(EncryptedString.get(privateKey));
    }

    @Override
    public EncryptedString getEncryptedPassPhrase() {
        return new EncryptedString(wrappedEntry.getEPassPhrase());
    }

    @Override
    public void setEncryptedPassPhrase(@Nonnull EncryptedString passPhrase) {
        wrappedEntry.setEPassPhrase(EncryptedString.get(passPhrase));
    }

    public void save() {
        wrappedEntry.save();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // The getClass check means a subclass instance never equals a plain SshKeyView; otherwise
        // equality and hashCode follow the wrapped entry, so two views over equal entries compare
        // equal.
        if (o == null || getClass() != o.getClass())
            return false;

        SshKeyView that = (SshKeyView) o;

        return wrappedEntry.equals(that.wrappedEntry);
    }

    @Override
    public int hashCode() {
        return wrappedEntry.hashCode();
    }
}
