/*
 * Stores git repository records through ActiveObjects and wraps each GitRepository entity in a
 * GitRepositoryView. Every save made through this class first derives the tracked-folder flag from
 * the integration type and blanks the web-linking fields. Creation sets the state to
 * NOT_INITIALIZED, saves, and then adds a repository lock in the reindex queue. Both delete
 * methods remove that lock before removing the row. Updates compare old and new properties by
 * reflection, and only repositories in the INITIALIZED state send each change to the audit
 * manager.
 */
package com.alnodex.jira.git.ao.dao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.alnodex.jira.git.ao.model.GitRepository;
import com.alnodex.jira.git.exceptions.internal.InternalNoSuchRepoException;
import com.alnodex.jira.git.services.audit.AuditManager;
import com.alnodex.jira.git.services.props.GProperties;
import com.alnodex.jira.git.utils.JiraUtils;
import com.google.common.collect.ImmutableSet;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class GitRepositoryDaoImpl implements GitRepositoryDao
{
	private final ActiveObjects ao;
	private final JiraUtils jiraUtils;

	private final ReindexQueueDao reindexQueueDao;

	private final AuditManager auditManager;

	/**
	 * Getter names for the web-linking fields that clearWebLinking nulls on each save.
	 * getChangedProperties skips them, so these fields never produce audit entries.
	 */
	private static final Set<String> DEPRECATED_WEB_LINKING_METHODS =
			ImmutableSet.of("getWebLinkType", "getChangesetFormat",
			"getFileAddedFormat", "getViewFormat", "getFileModifiedFormat", "getFileDeletedFormat",
			"getMergeRequestFormat", "getBranchLinkFormat");

	public GitRepositoryDaoImpl(ActiveObjects ao,
			JiraUtils jiraUtils,
			ReindexQueueDao reindexQueueDao,
			AuditManager auditManager)
	{
		this.ao = ao;
		this.jiraUtils = jiraUtils;
		this.reindexQueueDao = reindexQueueDao;
		this.auditManager = auditManager;
	}

	@Override
	@Nullable
	public GitRepositoryView getById(int ID)
	{
		GitRepository entity = ao.get(GitRepository.class, ID);
		return entity != null ? new GitRepositoryView(entity) : null;
	}

	@Override
	public List<GitRepositoryView> getAll()
	{
		return Arrays.stream(ao.find(GitRepository.class)).map(GitRepositoryView::new).collect(Collectors.toList());
	}

	@Override
	@Nonnull
	public Set<Integer> getAllIds()
	{
		Set<Integer> res = new HashSet<>();
		// Selects only the ID column and collects the IDs in a streaming callback, so full
		// entities are not loaded.
		ao.stream(GitRepository.class, Query.select("ID"), draftEntry -> res.add(draftEntry.getID()));
		return res;
	}

	@Override
	public void save(final GitRepositoryView gitRepository)
	{
		save(gitRepository.wrappedEntity);
	}

	private void save(final GitRepository gitRepository)
	{
		// Both steps run just before persisting, so the stored flag and the web-linking columns
		// follow these rules whatever the caller set.
		this.normalizeIsTrackedFolder(gitRepository);
		this.clearWebLinking(gitRepository);
		gitRepository.save();
	}

	@Override
	public GitRepositoryView create()
	{
		// With null props the new entity gets only the initial state and the normalized fields.
		return create(null);
	}

	@Override
	public GitRepositoryView create(final GProperties props)
	{
		GitRepositoryView repository = new GitRepositoryView(ao.create(GitRepository.class));
		if( props != null ) {
			GProperties.Util.fillEntityFromProperties(repository, props, jiraUtils);
		}
		// Set after filling so that the supplied props cannot override the initial state.
		repository.setState(GProperties.State.NOT_INITIALIZED);
		save(repository); // Сохраняем сущность с обязательными полями
		// Each created repository gets a matching lock, which delete and deleteById remove again.
		this.reindexQueueDao.createRepositoryLock(repository.getID());
		return repository;
	}

	@Override
	public void update(final int ID, final GProperties properties)
	{
		final GitRepositoryView existent = this.getById(ID);
		if( null == existent ) {
			throw new InternalNoSuchRepoException(ID);
		}
		// The diff must be taken before filling, because existent is the object being overwritten
		// and it also supplies the old values.
		final Map<String, Pair<String, String>> changedProperties = getChangedProperties(existent, properties);
		GProperties.Util.fillEntityFromProperties(existent, properties, jiraUtils);
		save(existent);

		// Changes to repositories that are not yet INITIALIZED are saved but not audited. Each map
		// key is the property name, and the pair holds the old value and then the new one.
		if (GProperties.State.INITIALIZED.equals(existent.getState())) {
			for (Map.Entry<String, Pair<String, String>> property : changedProperties.entrySet()) {
				auditManager.auditRepositoryFieldChanged(existent, property.getValue().getKey(), property.getValue().getValue(), property.getKey());
			}
		}
	}

	@Override
	public void delete(@Nullable GitRepositoryView gitRepository)
	{
		if( gitRepository == null ) {
			return;
		}
		// The lock goes first, and the wrapped entity is then deleted.
		reindexQueueDao.removeRepositoryLock(gitRepository.getID());
		ao.delete(gitRepository.wrappedEntity);
	}

	@Override
	public void deleteById(Integer id)
	{
		reindexQueueDao.removeRepositoryLock(id);
		// Deletes by SQL without loading the entity. If no row has that ID, only the lock removal
		// takes effect.
		ao.deleteWithSQL(GitRepository.class, "ID = ?", id);
	}

	@Override
	public boolean checkByTrackedIdAndOrigin(Integer trackedFolderId, String origin)
	{
		GitRepository[] entities = ao.find(GitRepository.class, Query.select().where("TRACKED_FOLDER_ID = ? and ORIGIN = ?",
				trackedFolderId, origin));

		return entities != null && entities.length > 0;
	}

	@Override
	public boolean migrateGroupColumn()
	{
		// Copies group into groupName for every row, saving each one separately. The method
		// returns true unless an exception escapes.
		for(GitRepository entity: ao.find(GitRepository.class)) {
			entity.setGroupName(entity.getGroup());
			entity.save();
		}

		return true;
	}

	private void normalizeIsTrackedFolder(final GitRepository entity)
	{
		// A null integration type gives false, and any non-null type gives true.
		entity.setTrackedFolder(entity.getIntegrationType() == null ? Boolean.FALSE : Boolean.TRUE);
	}

	private void clearWebLinking(final GitRepository entity)
	{
		entity.setWebLinkType(null);
		entity.setChangesetFormat(null);
		entity.setFileAddedFormat(null);
		entity.setViewFormat(null);
		entity.setFileModifiedFormat(null);
		entity.setFileDeletedFormat(null);
		entity.setMergeRequestFormat(null);
		entity.setBranchLinkFormat(null);
	}

	/**
	 * Reflects over the getters declared on GProperties, minus the excluded names. Only getters
	 * with a non-null new value that differs from the old value are recorded. For example, a
	 * getter getName returning "b" against an old "a" gives the entry name -> ("a", "b"). An old
	 * null is recorded as the string "null".
	 */
	private Map<String, Pair<String, String>> getChangedProperties(final GProperties oldProperties, final GProperties newProperties)
	{
		final Map<String, Pair<String, String>> properties = new HashMap<>();

		final List<Method> methods = Arrays.stream(GProperties.class.getDeclaredMethods())
				.filter(m -> !"getInitDate".equals(m.getName()))
				.filter(m -> !"getFullDisplayName".equals(m.getName()))
				.filter(m -> !DEPRECATED_WEB_LINKING_METHODS.contains(m.getName()))
				.filter(m -> m.getName().startsWith("get") || m.getName().startsWith("is"))
				.collect(Collectors.toList());

		for (Method method : methods) {
			try {
				Object newValue = method.invoke(newProperties);
				// A null new value counts as not supplied, so it is never reported as a change,
				// even if the old value was set.
				if (newValue != null) {
					Object currentValue = method.invoke(oldProperties);
					if (!newValue.equals(currentValue)) {
						// Strips the get or is prefix, so isEnabled becomes enabled after
						// uncapitalizing.
						String property = method.getName().startsWith("get") ? method.getName().substring("get".length()) : method.getName().substring("is".length());
						properties.put(StringUtils.uncapitalize(property), Pair.of(Objects.toString(currentValue), Objects.toString(newValue)));
					}
				}
			} catch (Exception e) {
				// properties that cannot be read are left out of the comparison
			}
		}

		return properties;
	}
}
