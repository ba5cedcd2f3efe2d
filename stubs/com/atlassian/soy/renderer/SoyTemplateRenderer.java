/* Stand-in for the host API (template renderer): only what the plug-in calls. */
package com.atlassian.soy.renderer;

/** A template renderer the plug-in is given but never calls. */
public interface SoyTemplateRenderer {
}
