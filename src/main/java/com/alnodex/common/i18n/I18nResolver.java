package com.alnodex.common.i18n;

import java.io.Serializable;

import javax.annotation.Nonnull;

/**
 * Implementations must return a non-null string; args may be empty when the pattern has no
 * placeholders.
 */
public interface I18nResolver {

    /**
     * Retrieve the internationalized string with the substituted arguments, if any.
     *
     * @param key  The key to retrieve.
     *
     * @param args    A list of arguments used for rendering the pattern.
     *
     * @return The internationalized string.
     */
    @Nonnull
    String getText(@Nonnull String key, Serializable... args);
}
