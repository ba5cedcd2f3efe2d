/* Stand-in for the host API (API status marker): only what the plug-in calls. */
package com.atlassian.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/** Marks an API that may still change. */
@Documented
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface ExperimentalApi {
}
