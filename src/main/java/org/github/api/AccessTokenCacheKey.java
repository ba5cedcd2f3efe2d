/*
 * Value object combining a host URL, an installation id and an EncryptedString; equals and
 * hashCode both cover all three fields, so two keys match only when each field is equal or both
 * are null, which makes it usable as a hash-map key.
 */
package org.github.api;

import com.alnodex.jira.git.utils.EncryptedString;

import java.io.Serializable;
import java.util.Objects;

public class AccessTokenCacheKey implements Serializable {

    /**
     * Fixed serial version so stored serialized keys stay readable while the field set is
     * unchanged.
     */
    private static final long serialVersionUID = 1L;

    private final String hostUrl;
    private final Integer installationId;
    private final EncryptedString pem;

    public AccessTokenCacheKey(String hostUrl, Integer installationId, EncryptedString pem) {
        this.hostUrl = hostUrl;
        this.installationId = installationId;
        this.pem = pem;
    }

    public String getHostUrl() {
        return hostUrl;
    }

    public Integer getInstallationId() {
        return installationId;
    }

    public EncryptedString getPem() {
        return pem;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact classes rather than using instanceof, so a subclass instance never equals
        // a base key.
        if (o == null || getClass() != o.getClass()) return false;
        AccessTokenCacheKey that = (AccessTokenCacheKey) o;
        return Objects.equals(hostUrl, that.hostUrl) && Objects.equals(installationId, that.installationId) && Objects.equals(pem, that.pem);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal keys always give equal hash
        // codes.
        return Objects.hash(hostUrl, installationId, pem);
    }

    @Override
    public String toString() {
        return "AccessTokenCacheKey{" +
                "hostUrl='" + hostUrl + '\'' +
                ", installationId=" + installationId +
                ", pem='" + pem + '\'' +
                '}';
    }
}
