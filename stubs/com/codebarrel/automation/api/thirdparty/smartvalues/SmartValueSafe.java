/* Stand-in for the host API (automation add-on, smart value marker): only what the plug-in calls. */
package com.codebarrel.automation.api.thirdparty.smartvalues;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a getter that rule templates may call on a smart value. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SmartValueSafe {
}
