/* Stand-in for the host API (text property editor): only what the plug-in calls. */
package webwork.util.editor;

import java.beans.PropertyEditorSupport;

public class StringEditor extends PropertyEditorSupport {
    public StringEditor() {
    }

    @Override
    public void setAsText(String text) {
        setValue(text);
    }
}
