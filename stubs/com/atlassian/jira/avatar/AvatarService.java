/* Stand-in for the host API (avatar service): only what the plug-in calls. */
package com.atlassian.jira.avatar;

import java.net.URI;
import com.atlassian.jira.user.ApplicationUser;

public interface AvatarService {
    URI getAvatarURL(ApplicationUser remoteUser, ApplicationUser avatarUser);
}
