package com.alnodex.jira.git.rest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Response body that carries a list of error messages (e.g. failed validations) with HTTP 200:
 * success is false exactly when the list is not empty.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseDefaultRestResponse extends DefaultRestResponse {

	private List<String> errors = new ArrayList<>();

	public BaseDefaultRestResponse() {
		//do nothing
	}

	public BaseDefaultRestResponse(Collection<String> errors) {
		setErrors(errors == null ? new ArrayList<>() : new ArrayList<>(errors));
	}

	@XmlElement
	public List<String> getErrors() {
		return errors;
	}

	public void setErrors(List<String> errors) {
		this.errors = errors;
		setSuccess(errors == null || errors.isEmpty());
	}
}
