package com.alnodex.common.i18n;

import javax.annotation.Nonnull;

/**
 * Constraints necessary to get i18n text.
 */
public interface I18nHelper {

    @Nonnull
    String getText(@Nonnull String key);
}
