/*
 * Carries the progress of a reindex run back to a REST client: the id of the thread doing the
 * work, whether it has finished, a completion percentage and the log entries gathered so far.
 * Fields are bound directly through JAXB field access, and Jackson ignores unknown properties when
 * reading. The error count is not stored; it is worked out from the log entries each time it is
 * asked for.
 */
package com.alnodex.jira.git.rest.publicmodels;

import com.alnodex.jira.git.rest.DefaultRestResponse;
import com.alnodex.jira.git.services.async.ReindexLogEntry;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@XmlRootElement(name = "CheckConnectionResult")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class IndexStatusResponse extends DefaultRestResponse {
	@XmlElement
	private boolean finished;

	@XmlElement
	private String threadId;

	@XmlElement
	private List<ReindexLogEntry> messages;

	@XmlElement
	private Double completionPercentage;


	public IndexStatusResponse() {
	}

	/**
	 * Marks the response successful from the moment it is built for a thread, before any progress
	 * fields are filled in.
	 */
	public IndexStatusResponse(String threadId) {
		this.threadId = threadId;
		this.setSuccess(true);
	}

	public String getThreadId() {
		return threadId;
	}

	public void setThreadId(String threadId) {
		this.threadId = threadId;
	}

	public List<ReindexLogEntry> getMessages() {
		return messages;
	}

	public void setMessages(List<ReindexLogEntry> messages) {
		this.messages = messages;
	}

	/**
	 * Counts the entries whose isError is true, so three messages with one error give 1; a null
	 * message list gives 0 instead of failing.
	 */
	public long getErrorsCount() {
		return messages != null ? messages.stream().filter(ReindexLogEntry::isError).count() : 0L;
	}

	public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public Double getCompletionPercentage() {
		return completionPercentage;
	}

	public void setCompletionPercentage(Double completionPercentage) {
		this.completionPercentage = completionPercentage;
	}

	@Override
	public String toString() {
		// The value labelled hasErrors is the error count from getErrorsCount, not a boolean.
		return "IndexStatusResponse{"
			+ "finished=" + finished
			+ ", threadId='" + threadId + '\''
			+ ", hasErrors = " + getErrorsCount()
			+ ", completionPercentage=" + completionPercentage
			+ '}';
	}
}
