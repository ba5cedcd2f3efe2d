/*
 * Active Objects entity storing one error text linked to an SCRegistration; through
 * @Implementation, setError calls go through SCRegistrationErrorImpl, which cuts the text to 255
 * characters.
 */
package com.alnodex.jira.git.ao.model;

import net.java.ao.Entity;
import net.java.ao.Implementation;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;

/**
 * Entity to save history of errors while processing commits
 */
@Preload
@Implementation(SCRegistrationErrorImpl.class)
public interface SCRegistrationError extends Entity {
    
    @Indexed
    String getError();
    void setError(String error);
    
    SCRegistration getRegistration();
    void setRegistration(SCRegistration registration);
}
