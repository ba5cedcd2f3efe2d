/* Stand-in for the GitLab client (API v4 access level): only what the plug-in uses. */
package org.gitlab.api.models;

/**
 * GitLab's access levels with the number the API takes.
 */
public enum GitlabAccessLevel {
    GUEST(10), REPORTER(20), DEVELOPER(30), MAINTAINER(40), OWNER(50);

    public final int accessValue;

    GitlabAccessLevel(int accessValue) {
        this.accessValue = accessValue;
    }
}
