/*
 * Answers every diff request for a submodule with one message, the localized text for the
 * submodules-not-supported key, without reading any content.
 */
package com.alnodex.common.git.diff.builder;

import com.alnodex.common.git.diff.bean.CodeDiff;
import com.alnodex.common.i18n.I18nHelper;

import java.util.List;

/**
 * Used as a place holder for submodules.
 */

public class SubModuleBuilder extends CodeDiffBuilder {

    public SubModuleBuilder(I18nHelper i18nHelper) {
        super(i18nHelper);
    }

    @Override
    public List<CodeDiff> buildDiffs(Long maxSizeToTruncate) throws Exception {
        return buildDiffWithMsg(getI18nHelper().getText("git.diff.submodules.are.not.supported"));
    }
}
