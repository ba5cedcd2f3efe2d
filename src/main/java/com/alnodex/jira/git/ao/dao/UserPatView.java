/*
 * Wraps a UserPatEntry so callers read and write its fields, converting the token and password
 * between the entity's raw column values and EncryptedString. The setters change only the
 * in-memory entity, so a caller must save the wrapped entity for changes to persist. The
 * package-private wrapped field lets UserPatDaoImpl save or delete the entity directly.
 */
package com.alnodex.jira.git.ao.dao;

import com.alnodex.jira.git.ao.model.UserPatEntry;
import com.alnodex.jira.git.utils.EncryptedString;

import javax.annotation.Nonnull;

public class UserPatView {
    @Nonnull
    UserPatEntry wrapped;

    public UserPatView(@Nonnull UserPatEntry wrapped) {
        this.wrapped = wrapped;
    }

    public Long getUserId() { return wrapped.getUserId(); }

    public void setUserId(Long userId) { wrapped.setUserId(userId); }

    public Integer getRepoId() { return wrapped.getRepoId(); }

    public void setRepoId(Integer repoId) { wrapped.setRepoId(repoId); }

    public EncryptedString getEncryptedPat() {
        // A fresh EncryptedString is built from the stored column value on each call.
        return new EncryptedString(wrapped.getEPat());
    }

    public void setEncryptedPat(@Nonnull EncryptedString pat) {
        wrapped.setEPat(pat.get());
    }

    public String getUsername() { return wrapped.getUsername(); }

    public void setUsername(String username) { wrapped.setUsername(username); }

    public EncryptedString getEncryptedPassword() {
        return new EncryptedString(wrapped.getEPassword());
    }

    public void setEncryptedPassword(@Nonnull EncryptedString password) {
        wrapped.setEPassword(password.get());
    }

    public boolean isEmpty() {
        return wrapped.isEmpty();
    }

    public int getID() {
        return wrapped.getID();
    }
}
