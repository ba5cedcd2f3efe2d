/*
 * Creates the plugin's Jira issue link types and links issues with them. The constructor builds a
 * map from each IssueLinkageType.Type to the name and descriptions read from the classpath
 * resource issuelinkagetypes.properties. registerLinkTypesIfNeed creates any of those link types
 * that Jira does not have yet. linkIssues looks the type up again by name and links two issues
 * with it. Both methods read the map built at construction and never change it.
 */
package com.alnodex.jira.git.services.issue;

import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.user.ApplicationUser;
import com.alnodex.jira.git.services.issue.IssueLinkageType.Type;
import com.alnodex.jira.git.utils.JiraUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Properties;

public class IssueLinkageManager {

	private final IssueLinkTypeManager linkTypeManager;
	private final IssueLinkManager issueLinkManager;
	private final Map<Type, IssueLinkageType> types;
	private final JiraUtils jiraUtils;

	public IssueLinkageManager(IssueLinkTypeManager linkTypeManager, IssueLinkManager issueLinkManager, JiraUtils jiraUtils) {
		this.linkTypeManager = linkTypeManager;
		this.issueLinkManager = issueLinkManager;
		this.jiraUtils = jiraUtils;

		this.types = loadTypes();
	}

	private Map<Type, IssueLinkageType> loadTypes() {
		// While the constructor runs, the field has not been assigned yet, so this guard does not
		// stop the first load.
		if (null != types) {
			return types;
		}

		EnumMap<Type, IssueLinkageType> linkTypes = new EnumMap<>(Type.class);
		Properties properties = new Properties();
		try {
			try (InputStream in = getClass().getResourceAsStream("/issuelinkagetypes.properties")) {
				properties.load(in);
			}
		} catch (IOException ex) {
			// If the properties file cannot be read, no link types are known, so registration and
			// linking both do nothing.
			return Collections.emptyMap();
		}

		Type types[] = Type.values();
		for (Type type : types) {
			// The enum constant becomes the property prefix: GIT_CODE_REVIEW becomes
			// "git-code-review", which gives the keys "git-code-review.name",
			// "git-code-review.outward.description" and "git-code-review.inward.description".
			String typeStr = type.name().toLowerCase().replace("_","-");
			linkTypes.put(
					type,
					new IssueLinkageType(
							properties.getProperty(typeStr + ".name"),
							properties.getProperty(typeStr + ".outward.description"),
							properties.getProperty(typeStr + ".inward.description")
							)
					);
		}
		return linkTypes;
	}

	public void registerLinkTypesIfNeed() {
		for (Map.Entry<Type, IssueLinkageType> entry : types.entrySet()) {
			// The code review link type is only registered while the code review feature is
			// enabled.
			if (entry.getKey() == Type.GIT_CODE_REVIEW && !jiraUtils.isCodeReviewFeatureEnabled()) {
				continue;
			}

			IssueLinkageType type = entry.getValue();

			Collection<IssueLinkType> existent = linkTypeManager.getIssueLinkTypesByName(type.getName());
			// A type is only created when no link type with that name exists, so repeated calls
			// add no duplicates.
			if (existent.isEmpty()) {
				linkTypeManager.createIssueLinkType(
						type.getName(),
						type.getOutwardDescription(),
						type.getInwardDescription(),
						null
					);
			}
		}
	}

	public void linkIssues(Type type, Long sourceIssueId, Long destinationIssueId, ApplicationUser user) throws CreateException {

		// When issue linking is disabled in Jira, the method returns without creating a link or
		// raising an error.
		if (!issueLinkManager.isLinkingEnabled()) {
			return;
		}

		IssueLinkageType linkType = types.get(type);

		Long linkTypeId = null;
		if (null != linkType) {
			Collection<IssueLinkType> existent = linkTypeManager.getIssueLinkTypesByName(linkType.getName());
			if (!existent.isEmpty()) {
				// If several link types share the configured name, the first one returned is used.
				linkTypeId = existent.iterator().next().getId();
			}
		}

		if(null != linkTypeId) {
			try {
				// The link is created with sequence 0. Exceptions from creation are caught here
				// and are not passed to the caller.
				issueLinkManager.createIssueLink(sourceIssueId, destinationIssueId, linkTypeId, (long) 0, user);
			} catch (Exception e) {
			}
		}

	}

}
