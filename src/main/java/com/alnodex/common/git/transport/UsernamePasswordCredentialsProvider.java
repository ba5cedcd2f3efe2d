/*
 * Supplies one fixed username and password to JGit without prompting. supports accepts only
 * username and password items. get fills each requested item from the stored pair, and also
 * answers a string prompt whose text is exactly "Password: " with the password. Any other item
 * makes get throw UnsupportedCredentialItem.
 */
package com.alnodex.common.git.transport;

import org.eclipse.jgit.errors.UnsupportedCredentialItem;
import org.eclipse.jgit.transport.CredentialItem;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.URIish;

public class UsernamePasswordCredentialsProvider extends CredentialsProvider {
    private String username;
    private String password;

    @SuppressWarnings("WeakerAccess")
    public UsernamePasswordCredentialsProvider(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    public boolean isInteractive() {
        // Returning false tells JGit that no user can be asked, so only the stored values are
        // offered.
        return false;
    }

    @Override
    public boolean supports(CredentialItem... items) {
        for (CredentialItem item : items) {
            if (!(item instanceof CredentialItem.Username) &&
                !(item instanceof CredentialItem.Password)) {
                // A single unsupported item rejects the whole request.
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean get(URIish uri, CredentialItem... items) throws UnsupportedCredentialItem {
        for (CredentialItem item : items) {
            //noinspection IfStatementWithTooManyBranches
            if (item instanceof CredentialItem.Username) {
                ((CredentialItem.Username) item).setValue(username);
            } else if (item instanceof CredentialItem.Password) {
                ((CredentialItem.Password) item).setValue(password.toCharArray());
            } else if (item instanceof CredentialItem.StringType &&
                item.getPromptText().equals("Password: ")) {
                ((CredentialItem.StringType)item).setValue(password);
            } else {
                // Items handled earlier in the loop keep the values already set on them.
                throw new UnsupportedCredentialItem(
                    uri,
                    item.getClass().getName() + ":" + item.getPromptText());
            }
        }
        return true;

    }
}
