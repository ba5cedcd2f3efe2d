/*
 * Request body of change strings that attach or detach issues: addLink adds the issue key with an
 * "a:" prefix and removeLink adds it with a "d:" prefix. Both builders create the list when it is
 * missing and return this, so calls can be chained. The static validate checks a single entry.
 */
package com.alnodex.jira.git.rest.publicmodels;

import com.alnodex.jira.git.exceptions.params.MissingRequiredParameterException;
import com.alnodex.jira.git.exceptions.params.WrongParameterValueException;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class IssuesAssociationRequest {
	@XmlElement
	private List<String> changeStrs;

	public IssuesAssociationRequest() {
	}

	public IssuesAssociationRequest(List<String> changeStrs) {
		this.changeStrs = changeStrs;
	}

	public List<String> getChangeStrs() {
		return changeStrs;
	}

	protected void setChangeStrs(List<String> changeStrs) {
		this.changeStrs = changeStrs;
	}

	/**
	 * Creating the list here lets a request made with the no-arg constructor be chained;
	 * addLink("X-1").removeLink("X-2") gives ["a:X-1", "d:X-2"].
	 */
	public IssuesAssociationRequest addLink(String issueKey) {
		if (changeStrs == null) {
			changeStrs = new ArrayList<>();
		}

		changeStrs.add("a:" + issueKey);

		return this;
	}

	public IssuesAssociationRequest removeLink(String issueKey) {
		if (changeStrs == null) {
			changeStrs = new ArrayList<>();
		}

		changeStrs.add("d:" + issueKey);

		return this;
	}

	/**
	 * Only the prefix is checked, so "a:" with nothing after it passes; a null or empty string
	 * reports the missing parameter as "changeStrs".
	 */
	public static void validate(String changeStr) {
		if (StringUtils.isEmpty(changeStr)) {
			throw new MissingRequiredParameterException("changeStrs");
		}

		if (!changeStr.startsWith("a:") && !changeStr.startsWith("d:")) {
			throw new WrongParameterValueException("bbb.gp.codereview.commit-issue-change-str.error.wrong-format");
		}
	}
}
