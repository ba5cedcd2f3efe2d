package com.alnodex.jira.git.ao.model;

import com.alnodex.jira.git.services.ssh.bean.SshKey;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;

@Preload
public interface SshKeyEntry extends Entity, SshKey {

    /**
     * @deprecated use {@link #getEPrivateKey()} instead.
     */
    @Deprecated
    @StringLength(StringLength.UNLIMITED)
    String getPrivateKey();

    /** @deprecated use {@link #setEPrivateKey(String)} instead. */
    @Deprecated
    void setPrivateKey(String key);

    /**
     * Replacement for the deprecated private key column. It is unlimited so that key text is not
     * cut at the default string length.
     */
    @StringLength(StringLength.UNLIMITED)
    String getEPrivateKey();

    void setEPrivateKey(String key);

    /**
     * @deprecated use {@link #getEPassPhrase()} instead.
     */
    @Deprecated
    String getPassPhrase();

	/** @deprecated use {@link #setEPassPhrase(String)} instead. */
    @Deprecated
	void setPassPhrase(String passPhrase);

    String getEPassPhrase();

    void setEPassPhrase(String ePassPhrase);

}
