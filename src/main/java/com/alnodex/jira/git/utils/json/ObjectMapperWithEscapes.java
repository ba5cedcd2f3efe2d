/*
 * A Jackson 1.x mapper whose generators escape forward slashes through JavaToJsonCharacterEscapes.
 */
package com.alnodex.jira.git.utils.json;

import org.codehaus.jackson.map.ObjectMapper;

public class ObjectMapperWithEscapes extends ObjectMapper
{
    public ObjectMapperWithEscapes() {
        getJsonFactory().setCharacterEscapes(JavaToJsonCharacterEscapes.getInstance());
    }
}
