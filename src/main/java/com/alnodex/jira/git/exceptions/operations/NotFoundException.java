/*
 * Plugin exception with no data of its own that maps to HTTP 404 Not Found.
 */
package com.alnodex.jira.git.exceptions.operations;

import com.alnodex.jira.git.exceptions.GitPluginException;

import javax.ws.rs.core.Response;

public class NotFoundException extends GitPluginException {

    @Override
    public Response.Status getStatus() {
        return Response.Status.NOT_FOUND;
    }

}
