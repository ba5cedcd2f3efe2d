package com.alnodex.jira.git.services.gitviewer.compare;

/**
 * A tab of the compare view: its alias (the view it opens), its title and an optional count
 * shown in a badge (e.g. the number of commits) with the id of that badge element.
 */
public class CompareMode {

	private final String alias;
	private final String name;
	private final String count;
	private final String badgeId;

	public CompareMode(String alias, String name, String count) {
		this(alias, name, count, null);
	}

	public CompareMode(String alias, String name, String count, String badgeId) {
		this.alias = alias;
		this.name = name;
		this.count = count;
		this.badgeId = badgeId;
	}

	public String getAlias() {
		return alias;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the count for the badge, null for a tab without one
	 */
	public String getCount() {
		return count;
	}

	public String getBadgeId() {
		return badgeId;
	}
}
