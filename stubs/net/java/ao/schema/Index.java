/* Stand-in for the host API (ActiveObjects schema annotation): only what the plug-in uses. */
package net.java.ao.schema;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A named index over the columns of the given accessor methods; used inside {@link Indexes}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Index {

    String name();

    String[] methodNames();
}
