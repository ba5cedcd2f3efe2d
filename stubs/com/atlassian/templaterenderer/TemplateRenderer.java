/* Stand-in for the host API (template renderer): only what the plug-in calls. */
package com.atlassian.templaterenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

/** Renders the plug-in's templates, named by class path location. */
public interface TemplateRenderer {
    void render(String templateName, Writer writer) throws IOException;

    void render(String templateName, Map<String, Object> context, Writer writer) throws IOException;
}
