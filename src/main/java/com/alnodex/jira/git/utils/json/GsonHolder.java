/*
 * Holds one Gson instance, shared by the whole application, for JSON conversion. It is configured
 * so that WebLinkRenderer values are written by WebLinkRendererSeriaziler; all three static
 * methods delegate to it.
 */
package com.alnodex.jira.git.utils.json;

import com.alnodex.jira.git.services.issuetabpanels.changes.RevisionData;
import com.alnodex.jira.git.services.weblinks.linkrenderer.WebLinkRenderer;
import com.alnodex.jira.git.services.weblinks.linkrenderer.WebLinkRendererImpl;
import com.alnodex.jira.git.services.weblinks.linkrenderer.WebLinkRendererSeriaziler;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonHolder
{
    /**
     * Gson matches type adapters by exact type, so the serializer is registered for both the
     * interface and the implementation, covering values of either declared type.
     */
    private static final Gson INSTANCE = new GsonBuilder()
                                                 .registerTypeAdapter(WebLinkRenderer.class, new WebLinkRendererSeriaziler())
                                                 .registerTypeAdapter(WebLinkRendererImpl.class, new WebLinkRendererSeriaziler())
                                                 .create();

    /**
     * The static argument type picks this overload or the Object one; both give the same output.
     */
    public static String toJson(RevisionData wrapper)
    {
        return INSTANCE.toJson(wrapper);
    }

    public static String toJson(Object wrapper)
    {
        return INSTANCE.toJson(wrapper);
    }

    public static <T extends Object> T fromJson(String json, Class<T> classOfT)
    {
        return INSTANCE.fromJson(json, classOfT);
    }
}
