/*
 * Declares the registry that holds the loaded GitManager set and hands out views of it: all
 * managers, initialized ones, top-level ones and those grouped by kind through visitors, on top of
 * the cluster-node lookups it inherits. init must supply the SSH session factory before managers
 * are loaded, and close deactivates whatever is loaded.
 */
package com.alnodex.jira.git.services.gitmanager;

import com.alnodex.jira.git.jiraservices.cluster.MultipleGitRepositoryManagerForClusterNode;
import com.alnodex.jira.git.services.ssh.factories.SshSessionFactoryFactory;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Supports manipulation with set of the GitManagers
 */
public interface GitManagerRegistry extends MultipleGitRepositoryManagerForClusterNode {

  void close();

  /**
   * Loads all managers from the database and replaces the current set.
   *
   * @return all loaded managers
   */
  @Deprecated
  @Nonnull
  Map<Integer, GitManager> loadGitManagersFromDatabase();

  void init(SshSessionFactoryFactory sshSessionFactoryFactory);

  @Nonnull
  Set<Integer> getAllGitManagerIds();

  /**
   * True while no manager set has been loaded yet; in GitManagerRegistryImpl the collection
   * getters throw in that state.
   */
  boolean areRepositoriesLoading();

  @Nonnull
  Collection<GitManager> getAllGitManagerList();

  @Nonnull
  Collection<GitManager> getGitManagerList();

  @Nonnull
  Collection<GitManager> getTopManagersList();

  @Nonnull
  Collection<SingleGitManager> getSingleGitManagerList();

  @Nonnull
  Collection<SingleGitManager> getGlobalSingleGitManagersList();

  @Nonnull
  Collection<AggregatedGitManager> getAggregatedGitManagerList(@Nullable Predicate<GitManager> predicate);

  @Nonnull
  Collection<GitManager> getHalfInitializedGitManagerList();

  void addRepository(GitManager repo);
}
