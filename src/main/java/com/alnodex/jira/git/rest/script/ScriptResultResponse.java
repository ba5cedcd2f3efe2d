/*
 * Extends the default REST response with a single optional script result, which the no-arg
 * constructor leaves null.
 */
package com.alnodex.jira.git.rest.script;

import com.alnodex.jira.git.rest.DefaultRestResponse;

import javax.xml.bind.annotation.XmlElement;

public class ScriptResultResponse extends DefaultRestResponse {

	private final Object scriptResult;

	public ScriptResultResponse() {
		this.scriptResult = null;
	}

	public ScriptResultResponse(final Object scriptResult) {
		this.scriptResult = scriptResult;
	}

	/**
	 * Serialized as the scriptResult element.
	 */
	@XmlElement
	public Object getScriptResult() {
		return this.scriptResult;
	}

}
