/*
 * JSON and XML response body for REST calls, carrying a success flag, title, message and stack
 * trace. The throwable constructor always marks the response failed, stores the full stack trace,
 * and puts "unknown error" in place of an empty or null message.
 */
package com.alnodex.jira.git.rest;

import com.alnodex.jira.git.exceptions.operations.OperationException;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
public class DefaultRestResponse {

	/**
	 * True by default, so a response built with the no-argument constructor reports success until
	 * set otherwise.
	 */
	private boolean success = true;
	private String title;
	private String message;
	private String stacktrace;

	public DefaultRestResponse() {
		//do nothing
	}

	public DefaultRestResponse(DefaultRestResponse that) {
		this.success = that.success;
		this.title = that.title;
		this.message = that.message;
		this.stacktrace = that.stacktrace;
	}

	public DefaultRestResponse(Throwable ex) {
		this(ex, null, null);
	}

	/**
	 * Always sets success to false, even when ex is null, in which case the stack trace stays
	 * null.
	 */
	public DefaultRestResponse(Throwable ex, String title, String advice) {
		boolean isDeveloperEnvironment = false;
		this.title = title;
		this.message = advice;
		if (ex != null) {
			this.stacktrace = ExceptionUtils.getStackTrace(ex);
		}

		this.success = false;

		// isDeveloperEnvironment is false here, so the else branch runs and the exception is not
		// thrown.
		if (isDeveloperEnvironment) {
			if (StringUtils.isEmpty(this.message)) {
				throw new OperationException("'message' can not be null");
			}
		} else {
			// Null or empty advice becomes "unknown error", so clients always receive some
			// message.
			this.message = !StringUtils.isEmpty(this.message) ? this.message : "unknown error";
		}
	}

	@XmlElement
	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	@XmlElement
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@XmlElement
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@XmlElement
	public String getStacktrace() {
		return stacktrace;
	}

	public void setStacktrace(String stacktrace) {
		this.stacktrace = stacktrace;
	}
}
