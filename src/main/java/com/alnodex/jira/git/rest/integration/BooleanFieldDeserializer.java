/*
 * Jackson deserializer that reads any JSON value as a plain object and lets only null or Boolean
 * through; a number, string, array or object raises WrongParameterValueException carrying that
 * value's Java type name.
 */
package com.alnodex.jira.git.rest.integration;

import com.alnodex.jira.git.exceptions.params.WrongParameterValueException;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

public class BooleanFieldDeserializer extends JsonDeserializer<Object> {
  public Object deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
    final Object o = jp.readValueAs(Object.class);
    if (o != null && !(o instanceof Boolean)) {
      throw new WrongParameterValueException("git.error.deserialization.wrong.boolean.value", o.getClass().getSimpleName());
    }
    return o;
  }
}
