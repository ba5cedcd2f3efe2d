/*
 * Builds a failed REST response whose title and message carry a localized cancel-failure text and
 * its advice.
 */
package com.alnodex.jira.git.rest.indexingqueue;

import com.alnodex.jira.git.rest.DefaultRestResponse;

public class CancelIndexingQueueTaskErrorResponse extends DefaultRestResponse {

    public CancelIndexingQueueTaskErrorResponse(String title, String advice) {
        setSuccess(false);
        setTitle(title);
        setMessage(advice);
    }

}
