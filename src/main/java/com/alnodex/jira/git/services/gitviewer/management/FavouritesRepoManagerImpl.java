/*
 * Keeps each user's favourite repository ids as a JSON array in that user's property set under one
 * key. Every change loads the list, edits it and writes it back whole. Add and remove locate ids
 * by binary search, so the stored list is kept in ascending order, which add preserves by
 * inserting at the insertion point. Reading the favourite repositories also drops ids whose
 * repository the multi-repository manager no longer returns and saves the shorter list.
 */
package com.alnodex.jira.git.services.gitviewer.management;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserPropertyManager;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.permissions.GitRepositoryPermissionManager;
import com.opensymphony.module.propertyset.InvalidPropertyTypeException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.TypeFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FavouritesRepoManagerImpl implements FavouritesRepoManager {

	private static final Logger log = LoggerFactory.getLogger(FavouritesRepoManagerImpl.class);

	private final static String PROPERTY_KEY = "GitViewerManagementFavouriteRepositories";

	private final UserPropertyManager userPropertyManager;
	private final GitRepositoryPermissionManager gitRepositoryPermissionManager;
	private final MultipleGitRepositoryManager multipleGitRepositoryManager;

	public FavouritesRepoManagerImpl(UserPropertyManager userPropertyManager,
									 GitRepositoryPermissionManager gitRepositoryPermissionManager,
									 MultipleGitRepositoryManager multipleGitRepositoryManager) {
		this.userPropertyManager = userPropertyManager;
		this.gitRepositoryPermissionManager = gitRepositoryPermissionManager;
		this.multipleGitRepositoryManager = multipleGitRepositoryManager;
	}

	@Override
	public void addRepoToFavourites(int repoId, ApplicationUser loggedInUser) {
		SingleGitManager manager = multipleGitRepositoryManager.getSingleGitManager(repoId);

		// A repository the manager does not know is never stored.
		if (manager == null) {
			return;
		}

		List<Integer> repositories = getFavouriteRepositoriesIds(loggedInUser);

		int index = Collections.binarySearch(repositories, repoId);

		// A non-negative index means the id is already a favourite, so nothing is written.
		if (index >= 0) {
			return;
		}
		// Example: in [3, 7, 9], searching for 5 returns -3, which maps to insertion point 2 and
		// gives [3, 5, 7, 9].
		int insertionPoint = getInsertionPoint(index);
		repositories.add(insertionPoint, repoId);

		saveRepositories(repositories, loggedInUser);
	}

	@Override
	public List<Integer> getFavouriteRepositoriesIds(ApplicationUser loggedInUser) {
		return loadRepositories(loggedInUser);
	}

	@Override
	public boolean hasFavouriteRepositories(@Nonnull ApplicationUser loggedInUser) {
		// This goes through the full permission filter. A user whose favourites are all hidden
		// from them gets false, and stale ids may be pruned as a side effect.
		return getFavouriteRepositories(loggedInUser).stream().findAny().isPresent();
	}

	@Override
	public Collection<SingleGitManager> getFavouriteRepositories(@Nonnull ApplicationUser loggedInUser) {
		List<Integer> ids = getFavouriteRepositoriesIds(loggedInUser);

		List<Integer> correctIds = new ArrayList<>(ids.size());
		Collection<SingleGitManager> managers = new ArrayList<>(ids.size());

		// One check state is started before the loop and shared by every check in it.
		GitRepositoryPermissionManager.PermissionCheckState state = gitRepositoryPermissionManager.startRepositoryPermissionCheck();
		for (Integer id : ids) {
			SingleGitManager manager = multipleGitRepositoryManager.getSingleGitManager(id);
			if (manager != null) {
				if (gitRepositoryPermissionManager.safeCheckRepositoryPermissionForAUser(state, manager, loggedInUser)) {
					managers.add(manager);
				}
				// Ids of existing repositories are kept even when the user lacks permission; only
				// ids of repositories no longer returned are dropped.
				correctIds.add(id);
			}
		}

		// The list is written back only when something was dropped.
		if (correctIds.size() != ids.size()) {
			saveRepositories(correctIds, loggedInUser);
		}

		return managers;
	}

	@Override
	public void removeRepoFromFavourites(int id, ApplicationUser loggedInUser) {
		List<Integer> repositories = getFavouriteRepositoriesIds(loggedInUser);
		int index = Collections.binarySearch(repositories, id);

		if (index < 0) {
			return;
		}

		repositories.remove(index);
		saveRepositories(repositories, loggedInUser);
	}

	@Override
	public boolean isFavouriteRepo(int id, ApplicationUser user) {
		List<Integer> favourites = getFavouriteRepositoriesIds(user);

		for (Integer repoId : favourites) {
			// This is a linear scan, so unlike add and remove it does not rely on sorted order.
			if (id == repoId) return true;
		}

		return false;
	}

	private void saveRepositories(List<Integer> repos, ApplicationUser loggedInUser) {
		ObjectMapper objectMapper = new ObjectMapper();
		String string;

		try {
			string = objectMapper.writeValueAsString(repos);
		} catch (IOException ex) {
			// A serialization failure becomes an unchecked exception, and nothing is saved.
			throw new RuntimeException("Can't serialize array of int to String. ", ex);
		}

		userPropertyManager
				.getPropertySet(loggedInUser)
				.setText(PROPERTY_KEY, string);
	}

	private List<Integer> loadRepositories(ApplicationUser loggedInUser) {
		ObjectMapper objectMapper = new ObjectMapper();
		TypeFactory typeFactory = objectMapper.getTypeFactory();

		try {
			String string = userPropertyManager.getPropertySet(loggedInUser).getText(PROPERTY_KEY);

			// No stored value yields an empty list. Unreadable JSON or a value of another property
			// type is logged and the property removed, which also yields an empty list.
			if (string != null) {
				return objectMapper.readValue(
						string,
						typeFactory.constructCollectionType(List.class, Integer.class)
				);
			}
		} catch (IOException e) {
			log.error("Can't unserialize json string. Looks like there was bad value saved. ", e);
			userPropertyManager.getPropertySet(loggedInUser).remove(PROPERTY_KEY);
		} catch (InvalidPropertyTypeException e) {
			log.error("Incorrect value was saved to ApplicationUser properties. Can't produce object", e);
			userPropertyManager.getPropertySet(loggedInUser).remove(PROPERTY_KEY);
		}

		// The fallback is a new mutable list, which add and remove edit in place before saving.
		return new ArrayList<>();
	}

	/**
	 * In case binary search return value < 0, you can get insertion point by applying this formula to it.
	 */
	private int getInsertionPoint(int i) {
		// Inverts the binary search result of -(point) - 1; for example, -1 gives 0 and -4 gives
		// 3.
		return -i - 1;
	}
}
