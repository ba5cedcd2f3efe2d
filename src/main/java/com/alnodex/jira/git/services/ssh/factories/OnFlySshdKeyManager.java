package com.alnodex.jira.git.services.ssh.factories;

/**
 * Reports the stored key id most recently offered during authentication.
 */
public interface OnFlySshdKeyManager {

    /**
     * @return valid value or {@link com.alnodex.jira.git.services.props.GitPropertyKey#NONE_SSH_KEY_ID} if not defined.
     */
    Integer getOnFlySshKey();
}
