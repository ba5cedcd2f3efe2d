/*
 * Active Objects entity for a configured Git repository, indexed on display name and group name.
 * On top of the properties it inherits, it adds an optional on-the-fly SSH key id, the
 * getEPassword and getEPat columns, and deprecated folder, group, password and pat columns.
 */
package com.alnodex.jira.git.ao.model;

import com.alnodex.jira.git.services.props.GProperties;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexes;

@Preload
@Indexes({ @Index(name = "indexDisplayName", methodNames = "getDisplayName"),
		@Index(name = "indexGroupName", methodNames = "getGroupName")})
public interface GitRepository extends Entity, GProperties {

	// Nullable Integer, so a repository may have no on-the-fly SSH key id set.
	Integer getOnFlySshKeyId();

	void setOnFlySshKeyId(Integer sshKey);

	@Deprecated
	Boolean isTrackedFolder();

	@Deprecated
	void setTrackedFolder(Boolean isFolder);

	/** @deprecated use {@link #getEPassword()} instead. */
	@Deprecated
	String getPassword();

	/** @deprecated use {@link #getEPat()} instead. */
	@Deprecated
	String getPat();

	// Named as the replacement by the deprecated getPassword note; the old getter and setter still
	// map their own column.
	String getEPassword();

	String getEPat();

	@Deprecated
	void setPassword(String password);

	@Deprecated
	void setPat(String pat);

	void setEPassword(String password);

	void setEPat(String pat);

    @Deprecated
	String getGroup();

    @Deprecated
	void setGroup(String name);

}
