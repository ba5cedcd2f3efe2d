/*
 * Defines the commit activity-object type: commit() builds a type named COMMIT under the streams
 * syndication namespace, while COMMIT_KEY is the activity filter value the provider checks.
 */
package com.alnodex.jira.git.jiraservices.activitystream;

import com.atlassian.streams.api.ActivityObjectType;
import com.atlassian.streams.api.ActivityObjectTypes;

public class GitActivityObjectTypes {
    public final static String COMMIT = "commit";
    public final static String COMMIT_KEY = "commit:post";

    private static final ActivityObjectTypes.TypeFactory GIT_TYPES = ActivityObjectTypes
        .newTypeFactory("http://streams.atlassian.com/syndication/types/");

    public static ActivityObjectType commit() {
        return GIT_TYPES.newType(COMMIT);
    }
}
