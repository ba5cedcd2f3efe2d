/*
 * Gson serializer that writes a renderer as a JSON object holding only its name and type, read
 * from getName and getType; format strings and the main branch are left out.
 */
package com.alnodex.jira.git.services.weblinks.linkrenderer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class WebLinkRendererSeriaziler implements JsonSerializer<WebLinkRenderer> {

    @Override
    public JsonElement serialize(WebLinkRenderer webLinkRenderer, Type type, JsonSerializationContext jsonSerializationContext) {
        JsonObject root = new JsonObject();
        root.addProperty("name", webLinkRenderer.getName());
        root.addProperty("type", webLinkRenderer.getType());
        return root;
    }
}
