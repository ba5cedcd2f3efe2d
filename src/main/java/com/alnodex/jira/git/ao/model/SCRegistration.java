/*
 * Active Objects entity recording one commit revision with its time, a processed flag, an indexed
 * compound revision key and a Result outcome, plus a one-to-many list of SCRegistrationError rows.
 */
package com.alnodex.jira.git.ao.model;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;

/**
 * SC commits registration records, to check what commits we've done
 */
@Preload
public interface SCRegistration extends Entity{
	
	String getRevision();
	void setRevision(String revision);
	
	Integer getRevisionTime();
	void setRevisionTime(Integer time);
	
	Boolean isProcessed();
	void setProcessed(Boolean processed);
	
	@Indexed
	String getRevisionCompound();
	void setRevisionCompound(String revisionCompound);
	
	Result getResult();
	void setResult(Result result);
	
	/**
	 * Read-only relation with no setter; it is filled from SCRegistrationError rows whose
	 * registration points at this entity.
	 */
	@OneToMany
	SCRegistrationError[] getErrors();
	
	
	enum Result{
		NOT_PROCESSED,
		NOT_DETECTED,
		DETECTED_AND_PROCESSED,
		DETECTED_AND_ERROR,
		IGNORED
	}

}
