/*
 * Request body that carries a repository's project mapping and its tracked folder settings
 * together, so one call supplies both. Unknown JSON properties are ignored.
 */
package com.alnodex.jira.git.rest.repository;

import com.alnodex.jira.git.rest.TrackedFolderResource;

import javax.xml.bind.annotation.XmlElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AggregatedRepositoryRequest {
	@XmlElement
	private ProjectMappingData mappedData;

	@XmlElement
	private TrackedFolderResource.TrackedFolderRequest settings;

	public ProjectMappingData getMappedData() {
		return mappedData;
	}

	public void setMappedData(ProjectMappingData mappedData) {
		this.mappedData = mappedData;
	}

	public TrackedFolderResource.TrackedFolderRequest getSettings() {
		return settings;
	}

	public void setSettings(TrackedFolderResource.TrackedFolderRequest settings) {
		this.settings = settings;
	}
}
