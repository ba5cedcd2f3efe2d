/*
 * Extends JGit's username/password provider to record whether JGit ever asked it for credentials;
 * a null username or password becomes an empty string.
 */
package com.alnodex.jira.git.utils.credentials;

import java.util.List;

import org.eclipse.jgit.transport.CredentialItem;
import org.eclipse.jgit.transport.URIish;

public class SpyCredentialsProvider extends org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider {

    /**
     * Both get overloads set this and nothing resets it, so it stays true after the first request.
     */
    private boolean invoked;

    public SpyCredentialsProvider(String username, String password) {
        super(username != null ? username : "", password != null ? password : "");
    }

    @Override
    public boolean get(URIish uri, CredentialItem... items) {
        invoked = true;
        return super.get(uri, items);
    }

    @Override
    public boolean get(URIish uri, List<CredentialItem> items) {
        invoked = true;
        return super.get(uri, items);
    }

    public boolean isInvoked() {
        return invoked;
    }
}
