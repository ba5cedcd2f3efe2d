package com.alnodex.jira.git.services.ssh.bean;

import java.util.Collection;
import java.util.Comparator;

/**
 * A stored SSH key as the key pages show it: the private key only as its fingerprint, the
 * passphrase masked, and the repositories that use the key.
 */
public class SshKeyInfo {

    private Integer id;
    private String keyName;
    private String privateKey;
    private String passPhrase;
    private Collection<RepositoryInfo> repositories;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getKeyName() {
        return keyName;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    /**
     * @return the fingerprint of the private key, never the key itself
     */
    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    /**
     * @return the masked passphrase
     */
    public String getPassPhrase() {
        return passPhrase;
    }

    public void setPassPhrase(String passPhrase) {
        this.passPhrase = passPhrase;
    }

    public Collection<RepositoryInfo> getRepositories() {
        return repositories;
    }

    public void setRepositories(Collection<RepositoryInfo> repositories) {
        this.repositories = repositories;
    }

    /**
     * A repository and whether it is linked to the key. Ordered by name, then id; the linked flag
     * takes no part in the order, so one repository is one entry of a sorted set.
     */
    public static class RepositoryInfo implements Comparable<RepositoryInfo> {
        private static final Comparator<RepositoryInfo> ORDER = Comparator
                .comparing((RepositoryInfo info) -> info.name, Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER))
                .thenComparing(info -> info.name, Comparator.nullsFirst(Comparator.<String>naturalOrder()))
                .thenComparingInt(info -> info.id);

        private final int id;
        private final String name;
        private final boolean linked;

        public RepositoryInfo(int id, String name, boolean linked) {
            this.id = id;
            this.name = name;
            this.linked = linked;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public boolean isLinked() {
            return linked;
        }

        @Override
        public int compareTo(RepositoryInfo that) {
            return ORDER.compare(this, that);
        }
    }
}
