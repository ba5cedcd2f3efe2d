/*
 * Wraps a GlobalSettings value in the DefaultRestResponse shape, and Jackson writes it into the
 * JSON reply through getSettings().
 */
package com.alnodex.jira.git.rest.settings;

import com.alnodex.jira.git.rest.DefaultRestResponse;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class GlobalSettingsResponse extends DefaultRestResponse {
	private GlobalSettings settings;

	public GlobalSettingsResponse(GlobalSettings settings) {
		super();
		this.settings = settings;
	}

	public GlobalSettings getSettings() {
		return settings;
	}
}
