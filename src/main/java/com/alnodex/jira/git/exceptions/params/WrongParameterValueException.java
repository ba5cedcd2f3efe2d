/*
 * Signals a wrong parameter value: the message is a fixed localized title, while the advice is
 * localized from the caller's key and arguments each time it is read.
 */
package com.alnodex.jira.git.exceptions.params;

import com.alnodex.jira.git.exceptions.GitPluginException;

import javax.annotation.Nonnull;

public class WrongParameterValueException extends GitPluginException {

    private final String i18nKey;
    private final Object[] i18nParams;

    /**
     * Varargs let callers pass any number of values for the key's placeholders, including none.
     */
    public WrongParameterValueException(final String i18nKey, final Object... i18nParams) {
        this.i18nKey = i18nKey;
        this.i18nParams = i18nParams;
    }

    @Override
    public String getMessage() {
        return getText("git.error.wrong-parameter-value.title");
    }

    @Nonnull
    @Override
    public String getAdvice() {
        return getText(i18nKey, i18nParams);
    }

}
