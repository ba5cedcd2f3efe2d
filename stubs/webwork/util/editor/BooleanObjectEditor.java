/* Stand-in for the host API (text-to-Boolean property editor): only what the plug-in calls. */
package webwork.util.editor;

import java.beans.PropertyEditorSupport;

/** Turns "true"/"false" (any case) into a Boolean, and empty text into null. */
public class BooleanObjectEditor extends PropertyEditorSupport {
    public BooleanObjectEditor() {
    }

    @Override
    public void setAsText(String text) {
        if (text == null || text.isEmpty()) {
            setValue(null);
        } else if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
            setValue(Boolean.valueOf(text));
        } else {
            throw new IllegalArgumentException("Not a boolean: " + text);
        }
    }
}
