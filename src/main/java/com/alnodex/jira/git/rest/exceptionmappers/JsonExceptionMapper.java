/*
 * Answers JSON parsing and mapping failures with a 400 response titled "Error parsing json". When
 * a mapping exception names the offending field, it adds a field-specific message.
 */
package com.alnodex.jira.git.rest.exceptionmappers;

import com.alnodex.jira.git.rest.DefaultRestResponse;
import com.google.common.base.Joiner;

import java.util.List;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonMappingException;

@Provider
public class JsonExceptionMapper implements ExceptionMapper<JsonProcessingException> {

    public JsonExceptionMapper() {
    }

    /**
     * Only JsonMappingException carries a field path; other processing errors get the bare
     * response.
     */
    public Response toResponse(JsonProcessingException ex) {
        if (ex instanceof JsonMappingException) {
            return handleEx((JsonMappingException) ex);
        } else {
            return handleEx();
        }
    }

    private Response handleEx() {
        DefaultRestResponse response = new DefaultRestResponse();
        response.setTitle("Error parsing json");
        response.setSuccess(false);
        return Response.status(Response.Status.BAD_REQUEST).entity(response).build();
    }

    private Response handleEx(String message) {
        DefaultRestResponse response = new DefaultRestResponse();
        response.setTitle("Error parsing json");
        response.setMessage(message);
        response.setSuccess(false);
        return Response.status(Response.Status.BAD_REQUEST).entity(response).build();
    }

    /**
     * Only the first path reference is used. Its field name goes into the message, and when the
     * declared field's type is an enum, its constants are listed. For example, a field named state
     * whose enum has constants A and B yields: Bad value for "state" field. Allowed values: A, B.
     */
    private Response handleEx(JsonMappingException e) {
        List<JsonMappingException.Reference> path = e.getPath();
        if (null != path && !path.isEmpty()) {
            JsonMappingException.Reference reference = path.iterator().next();
            String fieldName = reference.getFieldName();
            Class<?> requestCls = reference.getFrom().getClass();
            String message = "Bad value for \"" + fieldName + "\" field.";
            try {
                // getDeclaredField sees only fields declared on that exact class, so an inherited
                // field, or one whose JSON name differs, throws NoSuchFieldException and the
                // message lists no allowed values.
                Class<?> enumType = requestCls.getDeclaredField(reference.getFieldName()).getType();
                if (enumType.isEnum()) {
                    String allowedValues = Joiner.on(", ").join(enumType.getEnumConstants());
                    if (!StringUtils.isEmpty(allowedValues)) {
                        message += " Allowed values: " + allowedValues;
                    }
                }
            } catch (NoSuchFieldException ignored) {
            }
            return handleEx(message);
        }
        return handleEx();
    }
}
