/*
 * Holds one repository as reported by an external host: its id, names, default branch and the URLs
 * that reach it. The nine-argument constructors make the HTTP URL the main uri and keep the web,
 * SSH and HTTP URLs as alternatives. The short constructor sets only the id, name and uri. The
 * host subclasses just map their own arguments onto these constructors. Ordering looks only at the
 * external id, while equality and hashing use every field.
 */
package com.alnodex.jira.git.services.integration.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import javax.annotation.Nullable;

public class ExternalRepository implements Comparable {
    /**
     * Maps a repository to its name; a null argument throws NullPointerException when getName is
     * called on it.
     */
    public static final Function<ExternalRepository, String> GET_NAME = new Function<ExternalRepository, String>() {
        @Nullable
        @Override
        public String apply(ExternalRepository r) {
            return r.getName();
        }
    };

    private String externalId;
    private String name;
    private String namespace;
    private String description;
    private String defaultBranch;
    /**
     * Starts as an immutable empty list, so the no-argument and three-argument constructors never
     * leave it null.
     */
    private List<String> alternativesUriList = Collections.emptyList();
    private String uri;
    private String webUrl;
    private String apiUrl;
    /**
     * Starts true; GitLabRepository overwrites it from its mergeRequestsEnabled argument.
     */
    private boolean pullRequestsEnabled = true;

    public ExternalRepository() {
    }

    public ExternalRepository(String externalId, String name, String uri) {
        this.externalId = externalId;
        this.name = name;
        this.uri = uri;
    }

    public ExternalRepository(Integer externalId, String
            name, String namespace, String description, String
                                      defaultBranch, String webUrl, String sshUrl, String httpUrl, String apiUrl) {
        // The Integer is unboxed to build the text id, so a null id throws NullPointerException
        // here.
        this(Integer.toString(externalId), name, namespace, description, defaultBranch, webUrl, sshUrl, httpUrl, apiUrl);
    }

    public ExternalRepository(String externalId, String
            name, String namespace, String description, String
                                      defaultBranch, String webUrl, String sshUrl, String httpUrl, String apiUrl) {
        this.externalId = externalId;
        this.name = name;
        this.namespace = namespace;
        this.description = description;
        this.defaultBranch = defaultBranch;
        // The HTTP URL becomes the main uri. The list below keeps web, SSH and HTTP in that order,
        // nulls included, and Arrays.asList makes it fixed-size, so add and remove throw.
        this.uri = httpUrl;
        this.alternativesUriList = Arrays.asList(webUrl, sshUrl, httpUrl);
        this.webUrl = webUrl;
        this.apiUrl = apiUrl;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDefaultBranch() {
        return defaultBranch;
    }

    public void setDefaultBranch(String defaultBranch) {
        this.defaultBranch = defaultBranch;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public List<String> getAlternativesUriList() {
        return alternativesUriList;
    }

    public void setAlternativesUriList(List<String> alternativesUriList) {
        this.alternativesUriList = alternativesUriList;
    }

    public boolean isPullRequestsEnabled() {
        return pullRequestsEnabled;
    }

    public void setPullRequestsEnabled(boolean pullRequestsEnabled) {
        this.pullRequestsEnabled = pullRequestsEnabled;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    @Override
    public int compareTo(Object o) {
        // Orders by externalId alone, as text, with null ids after non-null ones and two null ids
        // equal. Ids made from numbers therefore sort as strings, so "10" comes before "9".
        if (o instanceof ExternalRepository) {
            ExternalRepository converted = (ExternalRepository) o;
            
            if (externalId == null && converted.externalId == null)
                return 0;

            if (externalId == null)
                return 1;
            
            if (converted.externalId == null)
                return -1;
            
            return externalId.compareTo(converted.externalId);
        }
        // Any object that is not an ExternalRepository sorts after this one.
        return -1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ExternalRepository that = (ExternalRepository) o;
        // Compares all ten fields, so two repositories with the same externalId but different
        // descriptions are unequal even though compareTo returns 0 for them.
        return pullRequestsEnabled == that.pullRequestsEnabled &&
                Objects.equals(externalId, that.externalId) &&
                Objects.equals(name, that.name) &&
                Objects.equals(namespace, that.namespace) &&
                Objects.equals(description, that.description) &&
                Objects.equals(defaultBranch, that.defaultBranch) &&
                Objects.equals(alternativesUriList, that.alternativesUriList) &&
                Objects.equals(uri, that.uri) &&
                Objects.equals(webUrl, that.webUrl) &&
                Objects.equals(apiUrl, that.apiUrl);
    }

    @Override
    public int hashCode() {
        return Objects.hash(externalId, name, namespace, description, defaultBranch, alternativesUriList, uri, webUrl, apiUrl, pullRequestsEnabled);
    }
}
