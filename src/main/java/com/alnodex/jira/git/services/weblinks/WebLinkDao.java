package com.alnodex.jira.git.services.weblinks;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents an API to work with WebLink couple in repository JSON weblinking.
 */
public interface WebLinkDao {
    /**
     * Used both as the folder name and inside the JSON file name.
     */
    static final String WEB_LINKING_FOLDER = "weblinking";

    /**
     * Saves web link in JSON weblinking, or deletes the saved one if the web link is empty
     * Returns saving result
     *
     * @param weblink       weblink to save
     * @param repositoryId the ID of repository which will use these weblinking
     * @return true if saving was success
     */
    boolean save(@Nonnull WebLink weblink, @Nonnull Integer repositoryId);

    /**
     * Gets the specified web links
     *
     * @return null, if no weblinking was saved for the repository or it can't be read
     */
    @Nullable
    WebLink read(@Nonnull Integer repositoryId);

    /**
     * Deletes weblinking
     * @param repositoryId the ID of repository which using these weblinking
     * @return return true if deleting was success
     */
    boolean delete(Integer repositoryId);
}
