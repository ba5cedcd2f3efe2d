/*
 * Exposes Jira's I18nHelper to templates and adds plural selection. A locale-specific formula from
 * the message bundle turns n into an index, and the text is read from key.plural.<index>, with the
 * base key as fallback.
 */
package com.alnodex.jira.git.utils;

import com.atlassian.jira.util.I18nHelper;

import java.util.Locale;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A wrapper around the {@link I18nHelper} with a single {@link #getText(String, Object...)} method
 * and plural text support, for use in velocity templates.
 */
public class I18nHelperVmWrapper implements com.alnodex.common.i18n.I18nHelper {
    private static Logger log = LoggerFactory.getLogger(I18nHelperVmWrapper.class);
    private final I18nHelper i18n;

    public I18nHelperVmWrapper(I18nHelper i18n) {
        this.i18n = i18n;
    }

    public String getText(String key, Object... arguments) {
        return i18n.getText(key, arguments);
    }

    @Override
    public String getText(String key) {
        return i18n.getText(key);
    }

    public Locale getUserLocale() {
        return i18n.getLocale();
    }

    /**
     * Falls back to the base key only when the indexed lookup returns null; the base text is
     * fetched without n as an argument.
     */
    public String getPluralText(String key, int n) {
        int keyIndex = getPluralKeyIndex(n);
        String keyI = key + ".plural." + keyIndex;
        String result = getText(keyI, n);
        return result != null ? result : getText(key);
    }

    private int getPluralKeyIndex(int n) {
        String pluralFormFormula = getText("bbb.gp.plural-forms.formula");
        String pluralFormModStr = getText("bbb.gp.plural-forms.formula-mod");
        // The modulus bounds the valid indices; a non-numeric value here throws
        // NumberFormatException.
        int pluralFormMod = Integer.parseInt(pluralFormModStr.trim());
        // A null class loader limits discovery to engines bundled with the platform; without a
        // JavaScript engine every count uses index 0.
        ScriptEngineManager mgr = new ScriptEngineManager(null);
        ScriptEngine jsEngine = mgr.getEngineByName("JavaScript");
        if (jsEngine == null) {
            log.debug("ScriptEngineManager.getEngineByName(\"JavaScript\") returns NULL");
            return 0;
        }
        int keyIndex = 0;
        jsEngine.put("n", n);
        try {
            // forcefully converts result to double
            final String formulaWithDoubleRes = "plural=0.0; plural=plural + " + pluralFormFormula;
            Object formulaResult = jsEngine.eval(formulaWithDoubleRes);
            keyIndex = Double.valueOf(formulaResult.toString()).intValue();
        } catch (ScriptException ex) {
            throw new IllegalArgumentException("i18n: can't get plural formula for n=" + n
                    + " locale=" + getUserLocale().toString(), ex);
        }

        if (keyIndex >= pluralFormMod) {
            log.error("i18n: Wrong plural formula. keyIndex >= pluralFormMod for n = {}", n);
            keyIndex = 0;
        }
        return keyIndex;
    }

}
