/* Stand-in for the host API (text helpers): only what the plug-in calls. */
package com.opensymphony.util;

public final class TextUtils {
    private TextUtils() {
    }

    /** Escapes the HTML characters and turns line breaks into &lt;br/&gt;. */
    public static String plainTextToHtml(String text) {
        return htmlEncode(text).replace("\r\n", "\n").replace("\n", "<br/>\n");
    }

    /** Escapes the HTML characters, quotes included; null gives "". The views use it. */
    public static String htmlEncode(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
}
