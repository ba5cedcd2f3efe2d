/*
 * Applies a JMESPath expression to a JSON text and returns the result as JSON text, e.g. a.b on
 * {"a":{"b":1}} gives 1. A null expression returns the body untouched, without even parsing it.
 */
package com.alnodex.common.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.burt.jmespath.Expression;
import io.burt.jmespath.JmesPath;
import io.burt.jmespath.jackson.JacksonRuntime;

import java.io.IOException;

import javax.annotation.Nullable;

public class ResponseJmespathTransformer implements IOFunction<String, String> {

    public static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private final String jmesspath;

    public ResponseJmespathTransformer(@Nullable String jmesspath) {
        this.jmesspath = jmesspath;
    }

    @Override
    public String accept(String responseBody) throws IOException {
        if (jmesspath == null) {
            return responseBody;
        }
        // Malformed JSON surfaces here as an IOException from Jackson.
        JsonNode responseObj = MAPPER.readTree(responseBody);

        // The engine and compiled expression are rebuilt on every call; a malformed expression
        // fails at compile, after the body has parsed.
        JmesPath<JsonNode> jmespathEngine = new JacksonRuntime();
        Expression<JsonNode> expression = jmespathEngine.compile(jmesspath);
        JsonNode responseAfterJmespath = expression.search(responseObj);
        return MAPPER.writeValueAsString(responseAfterJmespath);
    }

}
