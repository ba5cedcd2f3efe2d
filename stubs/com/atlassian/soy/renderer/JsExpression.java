/* Stand-in for the host API (JavaScript expression): only what the plug-in calls. */
package com.atlassian.soy.renderer;

/** The text of a JavaScript expression. */
public class JsExpression {
    private final String text;

    public JsExpression(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
