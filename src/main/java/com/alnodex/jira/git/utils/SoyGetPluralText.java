/*
 * Registers getPluralText as a Soy function of exactly two arguments that compiles to a JavaScript
 * call. The arguments' JavaScript text is inserted verbatim, so key k and count n give
 * bbb.gp.i18n.getPluralText(k, n).
 */
package com.alnodex.jira.git.utils;

import com.atlassian.soy.renderer.JsExpression;
import com.atlassian.soy.renderer.SoyClientFunction;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

public class SoyGetPluralText implements SoyClientFunction {

    @Override
    public String getName() {
        return "getPluralText";
    }

    @Override
    public Set<Integer> validArgSizes() {
        return ImmutableSet.of(2);
    }

    @Override
    public JsExpression generate(final JsExpression... args) {
        String key = args[0].getText();
        String n = args[1].getText();
        return new JsExpression(String.format("bbb.gp.i18n.getPluralText(%s, %s)", key, n));
    }
}
