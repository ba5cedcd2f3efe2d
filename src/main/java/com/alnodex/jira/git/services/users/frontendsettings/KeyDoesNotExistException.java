package com.alnodex.jira.git.services.users.frontendsettings;

/**
 * Exception means that given key doesn't exist in list of available keys.
 */
public class KeyDoesNotExistException extends Exception {

  /**
   * Checked, so callers of the string-based setter must deal with an unknown key name.
   */
  public KeyDoesNotExistException(String message) {
    super(message);
  }

}
