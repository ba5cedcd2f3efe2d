/*
 * Resolves translated messages in two ways. Plural texts go through the same bundle formula and
 * JavaScript evaluation as the template wrapper. getText reads a single key for an explicit locale
 * via I18nResolver and formats it with MessageFormat. getUserLocale supplies that locale from user
 * preferences, and a null locale selects the resolver's default.
 */
package com.alnodex.jira.git.utils;

import com.atlassian.jira.user.preferences.ExtendedPreferences;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.sal.api.message.I18nResolver;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.commons.lang3.LocaleUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class I18nManager {
    private static Logger log = LoggerFactory.getLogger(I18nManager.class);
    private final I18nHelper i18nHelper;
    private final I18nResolver i18nResolver;

    public I18nManager(I18nHelper i18nHelper, I18nResolver i18nResolver) {
        this.i18nHelper = i18nHelper;
        this.i18nResolver = i18nResolver;
    }

    public String getPluralText(String key, int n) {
        int keyIndex = getPluralKeyIndex(n);
        String keyI = key + ".plural." + keyIndex;
        String result = i18nHelper.getText(keyI, n);
        // A result equal to the indexed key itself is also treated as missing, so an untranslated
        // plural form falls back to the base key.
        return result != null && !result.equals(keyI) ? result : i18nHelper.getText(key);
    }

    private int getPluralKeyIndex(int n) {
        String pluralFormFormula = i18nHelper.getText("bbb.gp.plural-forms.formula");
        String pluralFormModStr = i18nHelper.getText("bbb.gp.plural-forms.formula-mod");
        int pluralFormMod = Integer.parseInt(pluralFormModStr.trim());
        ScriptEngineManager mgr = new ScriptEngineManager(null);
        ScriptEngine jsEngine = mgr.getEngineByName("JavaScript");
        if (jsEngine == null) {
            log.debug("ScriptEngineManager.getEngineByName(\"JavaScript\") returns NULL");
            return 0;
        }
        int keyIndex = 0;
        // The count is bound as the script variable n, which the bundle formula refers to.
        jsEngine.put("n", n);
        try {
            // forcefully converts result to double
            final String formulaWithDoubleRes = "plural=0.0; plural=plural + " + pluralFormFormula;
            Object formulaResult = jsEngine.eval(formulaWithDoubleRes);
            keyIndex = Double.valueOf(formulaResult.toString()).intValue();
        } catch (ScriptException ex) {
            throw new IllegalArgumentException("i18n: can't get plural formula for n=" + n
                    + " locale=" + i18nHelper.getLocale().toString(), ex);
        }

        // Indices at or above the modulus are logged and reset to 0, so the lookup stays within
        // the defined forms.
        if (keyIndex >= pluralFormMod) {
            log.error("i18n: Wrong plural formula. keyIndex >= pluralFormMod for n = {}", n);
            keyIndex = 0;
        }
        return keyIndex;
    }

    /**
     * Returns null both when the preference is absent and when its value cannot be parsed as a
     * locale, so getText then takes its default-locale path.
     */
    public Locale getUserLocale(ExtendedPreferences preferences) {
        if (preferences != null && preferences.containsValue("jira.user.locale")) {
            try {
                return LocaleUtils.toLocale(preferences.getText("jira.user.locale"));
            } catch (Exception ex) {
                log.error("Can't get user locale. Default Jira locale will be used for messages", ex);
            }
        }
        return null;
    }

    public String getText(Locale locale, String key, Object... arguments) {
        // The prefix lookup can also return longer keys, for example a.b.c for prefix a.b; only
        // the exact key is used. With argument 3, a text "{0} commits" becomes "3 commits".
        // Without an exact match the key itself is returned.
        Map<String, String> keys = locale != null
                ? i18nResolver.getAllTranslationsForPrefix(key, locale)
                : i18nResolver.getAllTranslationsForPrefix(key);
        for (Map.Entry<String, String> entry : keys.entrySet()) {
            if (entry.getKey().equals(key)) {
                return MessageFormat.format(keys.get(key), arguments);
            }
        }
        return key;
    }

    public interface I18n {
        String getText(String key, Object... arguments);
    }
}
