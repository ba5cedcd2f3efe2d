/*
 * Turns a JSON response body into the JSON text selected by a JMESPath expression, or returns it
 * untouched when no expression is set. A null path skips parsing. Otherwise the body is read into
 * a Jackson tree, the expression is compiled and evaluated against that tree, and the result is
 * written back as a JSON string by the shared MAPPER.
 */
package com.alnodex.jira.git.utils.integration;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.burt.jmespath.Expression;
import io.burt.jmespath.JmesPath;
import io.burt.jmespath.jackson.JacksonRuntime;

import java.io.IOException;

import javax.annotation.Nullable;

public class ResponseJmespathTransformer implements IOFunction<String, String>
{
    /**
     * Public and static, so other classes can reuse this mapper.
     */
    public final static ObjectMapper MAPPER = new ObjectMapper()
                                                      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final String jmesspath;

    public ResponseJmespathTransformer(@Nullable final String jmesspath)
    {
        this.jmesspath = jmesspath;
    }

    @Override
    public String accept(final String responseBody) throws IOException
    {
        //GO TO check if there is jmespath
        if (jmesspath == null) {
            // The body is returned as given, so non-JSON input passes through without error.
            return responseBody;
        }
        //GO TO build jmespath engine
        final JsonNode responseObj = MAPPER.readTree(responseBody);
        // A new runtime is built and the expression is compiled on every call; nothing is cached
        // between responses.
        final JmesPath<JsonNode> jmespathEngine = new JacksonRuntime();
        final Expression<JsonNode> expression = jmespathEngine.compile(jmesspath);
        final JsonNode responseAfterJmespath = expression.search(responseObj);
        //GO TO serialize to json string
        return MAPPER.writeValueAsString(responseAfterJmespath);
    }
}
