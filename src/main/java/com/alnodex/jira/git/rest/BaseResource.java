/*
 * Shared base for REST resources. It holds paging limits, a lenient sort-order parser, and
 * ref-spec helpers that validate custom ref specs and fill unset request flags from plugin
 * defaults.
 */
package com.alnodex.jira.git.rest;

import com.alnodex.jira.git.exceptions.repository.InvalidRefSpecException;
import com.alnodex.jira.git.services.gitmanager.RefSpecProperties;
import com.alnodex.jira.git.services.props.GitPropertyKey;
import com.alnodex.jira.git.utils.ValidationUtil;

import java.util.Collection;

public abstract class BaseResource {

	public static final int MAX_LIMIT = 100;
	public static final int DEFAULT_OFFSET = 0;
	public static final int DEFAULT_LIMIT = 20;
	public enum Order {
		ASC, DESC, NONE;
		/**
		 * Case-insensitive. Null or unrecognised text returns null, because the exception from
		 * toUpperCase or valueOf is swallowed.
		 */
		public static Order fromString(String param) {
			try {
				return Order.valueOf(param.toUpperCase());
			} catch (Exception e) {
			}
			return null;
		}
	}

	/**
	 * Throws InvalidRefSpecException carrying every collected error when at least one is found,
	 * and returns normally otherwise.
	 */
	protected void validateRefSpec(ValidationUtil validationUtil, RefSpecProperties refSpecProperties) {
		Collection<String> errors = validationUtil.validateRefSpecCustom(refSpecProperties.getRefSpecCustom());

		if (!errors.isEmpty()) {
			throw new InvalidRefSpecException(errors);
		}
	}

	/**
	 * Only null flags are defaulted, so an explicit false sent by the client is kept.
	 */
	protected void fillRefSpecDefaultValues(TrackedFolderResource.TrackedFolderRequest request) {
		if (request.isRefSpecNotes() == null) {
			request.setRefSpecNotes(GitPropertyKey.GIT_REF_SPEC_NOTES.getDefaultBooleanValue());
		}
		if (request.isRefSpecChanges() == null) {
			request.setRefSpecChanges(GitPropertyKey.GIT_REF_SPEC_CHANGES.getDefaultBooleanValue());
		}
	}
}
