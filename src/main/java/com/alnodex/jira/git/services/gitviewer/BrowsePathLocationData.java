/*
 * Extends a browse location with a file or directory path, which is added as the last query
 * parameter. The copy constructor starts from an existing location.
 */
package com.alnodex.jira.git.services.gitviewer;

import javax.ws.rs.core.UriBuilder;
import javax.xml.bind.annotation.XmlElement;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BrowsePathLocationData extends BrowseLocationData  {
    public static final String PATH_PARAM = "path";

    @XmlElement
    private String path;

    public BrowsePathLocationData() {}

    public BrowsePathLocationData( BrowseLocationData bld, String path) {
        super( bld );
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setPath( String path ) {
        this.path = path;
    }

    /**
     * Reparses the parent's query and appends path, e.g. "...&commitId=abc&path=src". JAX-RS
     * queryParam rejects a null value, so path must be set first.
     */
    @Override
    public String getUri() {
        final UriBuilder uriBuilder = UriBuilder.fromUri(StringUtils.stripToEmpty(super.getUri())).
                queryParam(PATH_PARAM, path);

        return uriBuilder.build().toString();
    }
}
