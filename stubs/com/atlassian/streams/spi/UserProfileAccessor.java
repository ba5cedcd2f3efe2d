/* Stand-in for the host API (user profile lookup): only what the plug-in calls. */
package com.atlassian.streams.spi;

import com.atlassian.streams.api.UserProfile;

/** Looks up the profile of a user. */
public interface UserProfileAccessor {
    /** @return the profile of the user; a user not known gets a profile holding only the name */
    UserProfile getUserProfile(String username);
}
