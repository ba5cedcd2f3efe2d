package com.alnodex.jira.git.services.gitviewer.management;

import com.atlassian.jira.user.ApplicationUser;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;

import java.util.Collection;

import javax.annotation.Nonnull;

/**
 * Per-user list of favourite repository ids. Only getFavouriteRepositories and
 * hasFavouriteRepositories filter by permission. getFavouriteRepositoriesIds and isFavouriteRepo
 * return or test raw ids, so their callers must check access. Ids of deleted repositories can stay
 * stored until getFavouriteRepositories prunes them.
 */
public interface FavouritesRepoManager {

	/**
	 * Add favourite repo.
	 * Method adds repoId to list of favourite repositories.
	 * Does nothing if the repository does not exist or is already a favourite.
	 * @param repoId repo to add.
	 * @param loggedInUser user whose favourites are changed.
	 */
	void addRepoToFavourites(int repoId, ApplicationUser loggedInUser);

	/**
	 * Returns repositories identifiers marked as favourite.
	 * IMPORTANT: this method does not perform access rights check. It is duty of caller to verify access rights.
	 * @param loggedInUser user of interest.
	 * @return collection of favourite repository ids.
	 */
	Collection<Integer> getFavouriteRepositoriesIds(ApplicationUser loggedInUser);

	/**
	 * Check if logged in user has any favourite repositories
	 * @param loggedInUser for user needed to check users permission.
	 * @return true if user has repos.
	 */
	boolean hasFavouriteRepositories(@Nonnull ApplicationUser loggedInUser);

	/**
	 * Returns favourite repositories the user is permitted to see.
	 * If JIRA administrator will remove one of favourite repositories, it will be removed
	 * from favourite and not returned.
	 * @param loggedInUser for user we need to check favourite repos.
	 * @return collection of SingleGitManagers
	 */
	Collection<SingleGitManager> getFavouriteRepositories(@Nonnull ApplicationUser loggedInUser);

	/**
	 * Checks if repository is in favourites.
	 * @param id id of the repository to check.
	 * @param user for user need to check.
	 * @return true if repo in favourites
	 */
	boolean isFavouriteRepo(int id, ApplicationUser user);

	/**
	 * Removes repository from favourites
	 * @param id id of the repository to be removed.
	 * @param user user
	 */
	void removeRepoFromFavourites(int id, ApplicationUser user);

}
