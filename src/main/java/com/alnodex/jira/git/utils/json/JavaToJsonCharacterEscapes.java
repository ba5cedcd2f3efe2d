package com.alnodex.jira.git.utils.json;

import org.codehaus.jackson.SerializableString;
import org.codehaus.jackson.io.CharacterEscapes;

/**
 * Jackson 1 escape table with the standard JSON escapes plus '/', so "</" is written as "<\/".
 */
public class JavaToJsonCharacterEscapes extends CharacterEscapes
{
    private final int[] asciiEscapes;

    // Configured custom escapes
    private static class JavaToJsonCharacterEscapesHolder
    {
        /**
         * Created on first getInstance call through the holder-class idiom; the table is shared by
         * every user.
         */
        private static final JavaToJsonCharacterEscapes INSTANCE = new JavaToJsonCharacterEscapes();
    }

    public static JavaToJsonCharacterEscapes getInstance()
    {
        return JavaToJsonCharacterEscapes.JavaToJsonCharacterEscapesHolder.INSTANCE;
    }

    JavaToJsonCharacterEscapes() {
        // start with set of characters known to require escaping (double-quote, backslash etc)
        int[] esc = CharacterEscapes.standardAsciiEscapesForJSON();

        // forward slashes get the standard escape as well
        esc['/'] = CharacterEscapes.ESCAPE_STANDARD;

        asciiEscapes = esc;
    }

    @Override
    public int[] getEscapeCodesForAscii() {
        return asciiEscapes;
    }

    /**
     * Returning null leaves non-ASCII characters unescaped.
     */
    @Override
    public SerializableString getEscapeSequence(int ch) {
        // no further escaping (beyond ASCII chars) needed:
        return null;
    }
}
