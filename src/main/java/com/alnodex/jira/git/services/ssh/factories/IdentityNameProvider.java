/*
 * Supplies SSH identity names as a plain list of strings.
 */
package com.alnodex.jira.git.services.ssh.factories;

import java.util.List;

public interface IdentityNameProvider {

    List<String> getIdentityNames();
}
