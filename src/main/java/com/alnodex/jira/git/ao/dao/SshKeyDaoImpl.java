/*
 * Keeps SSH keys as ActiveObjects rows exposed through SshKeyView wrappers and reports each
 * addition and removal to the AuditManager.
 */
package com.alnodex.jira.git.ao.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.alnodex.jira.git.ao.model.SshKeyEntry;
import com.alnodex.jira.git.exceptions.params.UnexistentSshKey;
import com.alnodex.jira.git.services.audit.AuditManager;
import com.alnodex.jira.git.utils.EncryptedString;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import net.java.ao.DBParam;

public class SshKeyDaoImpl implements SshKeyDao{
    private final ActiveObjects ao;
    private final AuditManager auditManager;

    public SshKeyDaoImpl(ActiveObjects ao, AuditManager auditManager) {
        this.ao = ao;
        this.auditManager = auditManager;
    }

    @Override
    public Collection<SshKeyView> getSshList() {
        return Arrays.stream(ao.find(SshKeyEntry.class)).map(SshKeyView::new).collect(Collectors.toList());
    }

    @Override
    public SshKeyView addSshKey(String keyName, @NotNull EncryptedString privateKey, @NotNull EncryptedString passPhrase){
        // Stores the values returned by EncryptedString.get for the key and the passphrase, then
        // audits with the ID assigned by the insert, so the audit happens only after the row
        // exists.
        SshKeyView key = new SshKeyView(ao.create(SshKeyEntry.class,
                new DBParam("KEY_NAME", keyName),
                new DBParam("EPRIVATE_KEY", EncryptedString.get(privateKey)),
                new DBParam("EPASS_PHRASE", EncryptedString.get(passPhrase))));
        auditManager.auditSshKeyAdded(key.getID(), keyName);
        return key;
    }

    @Override
    public void deleteSshKey(Integer id) {
        // The entry is loaded first, so a missing id throws UnexistentSshKey and the key name is
        // still available for the audit record after the row is deleted.
        SshKeyEntry key = ao.get(SshKeyEntry.class, id);
        if (key == null) {
            throw new UnexistentSshKey(id);
        }
        ao.deleteWithSQL(SshKeyEntry.class, "ID = ?", id);
        auditManager.auditSshKeyRemoved(id, key.getKeyName());
    }

    @Override
    public SshKeyView getKey(Integer keyId) {
        SshKeyEntry entry = ao.get(SshKeyEntry.class, keyId);
        // A missing id gives null here, whereas deleteSshKey throws.
        return entry != null ? new SshKeyView(entry) : null;
    }



}
