/*
 * Active Objects table UntrckdcommNotf recording an indexed commit string and its int commit time,
 * with no setters.
 */
package com.alnodex.jira.git.ao.model;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Preload
@Table("UntrckdcommNotf")
public interface UntrackedCommitNotification extends Entity {

	@Indexed
	String getCommit();
	
	int getCommitTime();
	
	
}
