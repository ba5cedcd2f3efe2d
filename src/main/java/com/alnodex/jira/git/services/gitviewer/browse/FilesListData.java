/*
 * Carries the browse page's JSON data: the sorted entries of the current path, the entry for that
 * path itself, and the user's stored files-list settings as a raw string. JAXB binds the fields
 * directly, and Jackson ignores unknown properties when it reads the data back.
 */
package com.alnodex.jira.git.services.gitviewer.browse;

import java.util.Collection;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class FilesListData {
    @XmlElement
    private Collection<GitViewerFileInfo> files;
    @XmlElement
    private GitViewerFileInfo upperDirectory;
    @XmlElement
    private String sortSettings;

    public String getSortSettings() {
        return sortSettings;
    }

    public void setSortSettings(String sortSettings) {
        this.sortSettings = sortSettings;
    }

    public Collection<GitViewerFileInfo> getFiles() {
        return files;
    }

    public void setFiles(Collection<GitViewerFileInfo> files) {
        this.files = files;
    }
    
    public GitViewerFileInfo getUpperDirectory() {
        return upperDirectory;
    }

    public void setUpperDirectory(GitViewerFileInfo upperDirectory) {
        this.upperDirectory = upperDirectory;
    }
}
