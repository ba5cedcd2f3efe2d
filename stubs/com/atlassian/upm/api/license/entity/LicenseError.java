/* Stand-in for the host API (licence error): only what the plug-in calls. */
package com.atlassian.upm.api.license.entity;

/** What is wrong with a licence (the plug-in only reads the name). */
public enum LicenseError {
    EXPIRED
}
