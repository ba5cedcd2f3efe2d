/* Stand-in for the host API (ActiveObjects annotation): only what the plug-in uses. */
package net.java.ao;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names a class, constructed with the entity, whose public methods take over the entity's methods
 * of the same signature.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Implementation {

    Class<?> value();
}
