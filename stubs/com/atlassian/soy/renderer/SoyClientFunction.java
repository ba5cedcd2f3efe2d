/* Stand-in for the host API (template function for the browser): only what the plug-in calls. */
package com.atlassian.soy.renderer;

import java.util.Set;

/** A template function that is turned into JavaScript. */
public interface SoyClientFunction {
    String getName();

    /** @return the numbers of arguments the function takes */
    Set<Integer> validArgSizes();

    JsExpression generate(JsExpression... args);
}
