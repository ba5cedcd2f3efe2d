/*
 * Active Objects implementation class that intercepts setError for SCRegistrationError.
 */
package com.alnodex.jira.git.ao.model;

public class SCRegistrationErrorImpl {
    private static final int MAX_STRING_COLUMN_LENGTH = 255;
    
    private SCRegistrationError errorObj;

    public SCRegistrationErrorImpl(SCRegistrationError errorObj) {
        this.errorObj = errorObj;
    }
    
    public void setError(String errorText){
        // Keeps at most 255 characters: a 300-character text is stored as its first 255, while
        // shorter text is unchanged; a null text throws NullPointerException.
        errorObj.setError(errorText.substring(0, Math.min(errorText.length(), MAX_STRING_COLUMN_LENGTH)));
    }

}
