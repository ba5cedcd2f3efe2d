/*
 * Supplies Git commit activity to the Jira activity stream. getActivityFeed returns a cancellable
 * task that checks the global enable setting and the license, then reads the activity, issue, user
 * and project filters from the request. It turns user filters into email addresses and project
 * filters into readable projects with all their keys, then asks the index manager for matching log
 * entries. ChangesHelper turns those entries into RevisionData using the repositories mapped to
 * the projects, and each becomes a StreamsEntry with its own CommitActivityRenderer. Disabled,
 * unlicensed, filtered-out or unavailable cases all return the same empty feed.
 */
package com.alnodex.jira.git.jiraservices.activitystream;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.plugin.webresource.JiraWebResourceManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.atlassian.streams.api.ActivityRequest;
import com.atlassian.streams.api.ActivityVerb;
import com.atlassian.streams.api.ActivityVerbs;
import com.atlassian.streams.api.StreamsEntry;
import com.atlassian.streams.api.StreamsFeed;
import com.atlassian.streams.api.UserProfile;
import com.atlassian.streams.api.common.ImmutableNonEmptyList;
import com.atlassian.streams.api.common.Option;
import com.atlassian.streams.spi.CancellableTask;
import com.atlassian.streams.spi.CancelledException;
import com.atlassian.streams.spi.Filters;
import com.atlassian.streams.spi.StandardStreamsFilterOption;
import com.atlassian.streams.spi.StreamsActivityProvider;
import com.atlassian.streams.spi.UserProfileAccessor;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.alnodex.jira.git.exceptions.GitManagersAreNotLoadedException;
import com.alnodex.jira.git.jiraservices.licensing.LicensingUtils;
import com.alnodex.jira.git.services.BuildProperties;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.indexer.revisions.GitPluginIndexManager;
import com.alnodex.jira.git.services.indexer.revisions.RevisionInfo;
import com.alnodex.jira.git.services.issuetabpanels.ChangesHelper;
import com.alnodex.jira.git.services.issuetabpanels.changes.RevisionData;
import com.alnodex.jira.git.services.permissions.GitPluginPermissionManager;
import com.alnodex.jira.git.services.users.AuthorInfo;
import com.alnodex.jira.git.services.users.GitJiraUsersUtil;
import com.alnodex.jira.git.utils.JiraUtilsImpl;
import com.alnodex.jira.git.utils.UrlManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GitActivityStreamProvider implements StreamsActivityProvider {

    private static final Logger log = LoggerFactory.getLogger(GitActivityStreamProvider.class);
    private static final String STREAM_FEED_NAME = "Git Plugin Feed";
    /**
     * Application type string set on every entry this provider builds.
     */
    private static final String APPLICATION_TYPE = "bbb-gp";
    /**
     * The "#" URI used as each entry's alternate link.
     */
    private static final URI NONE_URI = URI.create("#");
    /**
     * Shared empty feed returned by every early exit, so callers get a feed with no entries rather
     * than null.
     */
    private static final StreamsFeed EMPTY_STREAM = new StreamsFeed(STREAM_FEED_NAME, Collections.emptyList(), Option.<String>none());

    private final JiraAuthenticationContext jiraAuthenticationContext;
    private final MultipleGitRepositoryManager multipleGitRepositoryManager;
    private final UserProfileAccessor userProfileAccessor;
    private final GitPluginIndexManager indexManager;
    private final ChangesHelper changesHelper;
    private final GitPluginPermissionManager permissionManager;
    private final GlobalSettingsManager globalSettingsManager;
    private final GitJiraUsersUtil gitJiraUsersUtil;
    private final UrlManager urlManager;
    private final TemplateRenderer templateRenderer;
    private final I18nResolver i18nResolver;
    private final SoyTemplateRenderer soyRenderer;
    private final BuildProperties buildProperties;
    private final JiraWebResourceManager webResourceManager;
    private final IssueService issueService;
    private final ProjectManager projectManager;
    private final PluginLicenseManager licenseManager;

    public GitActivityStreamProvider(final JiraAuthenticationContext jiraAuthenticationContext,
                                     final MultipleGitRepositoryManager multipleGitRepositoryManager,
                                     final UserProfileAccessor userProfileAccessor,
                                     final GitPluginIndexManager indexManager,
                                     final ChangesHelper changesHelper,
                                     final GitPluginPermissionManager permissionManager,
                                     final GlobalSettingsManager globalSettingsManager,
                                     final GitJiraUsersUtil gitJiraUsersUtil,
                                     final UrlManager urlManager,
                                     final TemplateRenderer templateRenderer,
                                     final I18nResolver i18nResolver,
                                     final SoyTemplateRenderer soyRenderer,
                                     final BuildProperties buildProperties,
                                     final JiraWebResourceManager webResourceManager,
                                     final IssueService issueService,
                                     final ProjectManager projectManager,
                                     final PluginLicenseManager licenseManager) {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.multipleGitRepositoryManager = multipleGitRepositoryManager;
        this.userProfileAccessor = userProfileAccessor;
        this.indexManager = indexManager;
        this.changesHelper = changesHelper;
        this.permissionManager = permissionManager;
        this.globalSettingsManager = globalSettingsManager;
        this.gitJiraUsersUtil = gitJiraUsersUtil;
        this.urlManager = urlManager;
        this.templateRenderer = templateRenderer;
        this.i18nResolver = i18nResolver;
        this.soyRenderer = soyRenderer;
        this.buildProperties = buildProperties;
        this.webResourceManager = webResourceManager;
        this.issueService = issueService;
        this.projectManager = projectManager;
        this.licenseManager = licenseManager;
    }

    /**
     * Does no work itself; filtering and the index query happen only when the returned task's
     * call() runs. The task keeps its own cancelled flag, which cancel() sets.
     */
    @Override
    public CancellableTask<StreamsFeed> getActivityFeed(final ActivityRequest activityRequest) {
        return new CancellableTask<StreamsFeed>() {
            // Written by cancel() and read by call(); the AtomicBoolean makes the write visible
            // across threads.
            final AtomicBoolean cancelled = new AtomicBoolean(false);

            @Override
            public StreamsFeed call() throws Exception {
                // Boolean.TRUE.equals treats a null setting as disabled, so a missing value never
                // throws on unboxing. The license is checked on every run.
                if (!Boolean.TRUE.equals(globalSettingsManager.getEnabledActivityStream()) || !LicensingUtils.isLicensed(licenseManager)) {
                    return EMPTY_STREAM;
                }

                // Passed to the index query as the result limit; the entries are not trimmed again
                // here.
                final int maxResults = activityRequest.getMaxResults();
                final ApplicationUser currentUser = permissionManager.getCurrentUser();
                final long startTime = System.currentTimeMillis();
                log.debug("activity stream block generation: starting ...");
                // Filters.getIsValues and getNotValues split the provider's activity filter into
                // included and excluded values. Below, these sets are only tested for membership
                // and emptiness.
                final Set<String> allowedEntryTypes = Filters.getIsValues(activityRequest.getProviderFilters().get("activity"));
                final Set<String> rejectedEntryTypes = Filters.getNotValues(activityRequest.getProviderFilters().get("activity"));

                // filter 1: activity type (commit, ...)
                if (rejectedEntryTypes.contains(GitActivityObjectTypes.COMMIT_KEY)) {
                    // An explicit exclusion of commit:post wins over any inclusion.
                    return EMPTY_STREAM;
                } else if (!allowedEntryTypes.isEmpty() && !allowedEntryTypes.contains(GitActivityObjectTypes.COMMIT_KEY)) {
                    // An empty include set means no activity filter, so commits pass. A non-empty
                    // set without commit:post, such as one listing only other types, empties the
                    // feed.
                    return EMPTY_STREAM;
                }

                // filter 2: issue
                final Set<String> allowedIssueKeys = Filters
                    .getIsValues(activityRequest.getStandardFilters().get(StandardStreamsFilterOption.ISSUE_KEY.getKey()));
                // Both issue-key sets go unchanged to the index query.
                final Set<String> rejectedIssueKeys = Filters
                    .getNotValues(activityRequest.getStandardFilters().get(StandardStreamsFilterOption.ISSUE_KEY.getKey()));

                // filter 3: user
                final Set<String> allowedUserKeys = Filters
                    .getIsValues(activityRequest.getStandardFilters().get(StandardStreamsFilterOption.USER.getKey()));
                // User filters arrive as Jira user keys, but the index query takes author emails,
                // so both lists are converted next.
                final Set<String> rejectedUserKeys = Filters
                    .getNotValues(activityRequest.getStandardFilters().get(StandardStreamsFilterOption.USER.getKey()));

                // convert username to user email
                final Set<String> allowedUserEmails = getUsersKeys(allowedUserKeys);
                // Users without author info or without an email add nothing to these sets.
                final Set<String> rejectedUserEmails = getUsersKeys(rejectedUserKeys);
                log.debug("activity stream block generation: parsed user filter - {} msec", (System.currentTimeMillis() - startTime));

                // filter 4: project
                final Collection<Project> projects = getFilteredProjectKeys(activityRequest, currentUser);
                // Expanded to every key each project has had, via
                // ProjectManager.getAllProjectKeys, so commits mentioning an older key of a
                // renamed project still match.
                final Set<String> projectKeys = getProjectKeysFullList(projects);
                // Project ids, not keys, select the mapped repositories further down.
                final Set<Long> projectIds = projects.stream().map(Project::getId).collect(Collectors.toSet());
                log.debug("activity stream block generation: parsed project filter - {} msec", (System.currentTimeMillis() - startTime));

                // print out statistics about filters
                log.debug("activity stream block generation: allowedIssueKeys - {}, rejectedIssueKeys - {}, "
                    + "allowedUserKeys - {}, rejectedUserKeys - {}, projectIds - {}",
                    allowedIssueKeys.size(), rejectedIssueKeys.size(),
                    allowedUserKeys.size(), rejectedUserKeys.size(),
                    projectIds.size());

                // retrieve objects from indexer
                final ApplicationUser user = jiraAuthenticationContext.getLoggedInUser();
                List<RevisionInfo> lastLogEntries;
                try {
                    // GitManagersAreNotLoadedException turns into an empty feed instead of an
                    // error.
                    lastLogEntries = indexManager.getLogEntriesByFilters(projectKeys,
                            allowedUserEmails, rejectedUserEmails,
                            allowedIssueKeys, rejectedIssueKeys, user, maxResults);
                } catch (GitManagersAreNotLoadedException e) {
                    return EMPTY_STREAM;
                }

                log.debug("activity stream block generation: retrived git log entries matching filters - {} msec", (System.currentTimeMillis() - startTime));

                // A null result from the index also gives the empty feed.
                if (lastLogEntries == null) {
                    return EMPTY_STREAM;
                }

                // This is the only cancellation check: it comes after the index query and before
                // revision data and entries are built.
                if (cancelled.get()) {
                    throw new CancelledException();
                }

                // get set of mapping repositories for the projects
                Set<SingleGitManager> mappingRepositories = new HashSet<>(multipleGitRepositoryManager.getMappingRepositoriesForProjects(projectIds));
                log.debug("activity stream block generation: retrived MappingRepositoriesForProject - {} msec", (System.currentTimeMillis() - startTime));

                // make raw info readable
                final List<RevisionData> buildGitRevisionsData =
                    changesHelper.buildGitRevisionsData(indexManager, lastLogEntries, mappingRepositories);
                log.debug("activity stream block generation: built git revision data - {} msec", (System.currentTimeMillis() - startTime));

                // build stream
                final List<StreamsEntry> entries = new ArrayList<>();
                // One entry per revision, kept in the order of buildGitRevisionsData; each entry
                // gets its own renderer holding that revision's data.
                for (RevisionData revisionData : buildGitRevisionsData) {
                    entries.add(buildStreamsEntry(revisionData));
                }
                log.debug("activity stream block generation: built stream entires - {} msec", (System.currentTimeMillis() - startTime));

                // The feed is given no subtitle.
                return new StreamsFeed(STREAM_FEED_NAME, entries, Option.<String>none());
            }

            @Override
            public CancellableTask.Result cancel() {
                // Only sets the flag; a call() already past the cancellation check runs to
                // completion.
                cancelled.set(true);
                return CancellableTask.Result.CANCELLED;
            }
        };
    }

    /**
     * Returns the projects the current user can read, narrowed to the included "key" filter values
     * when any are given, then stripped of excluded keys. Example: readable PA, PB and PC with
     * include {PA, PB} and exclude {PB} give [PA]. Included keys the user cannot read are ignored,
     * so the filter only narrows the readable set.
     */
    private Collection<Project> getFilteredProjectKeys(ActivityRequest activityRequest, ApplicationUser currentUser) {

        final Set<String> projectKeys = Filters.getIsValues(activityRequest.getStandardFilters().get("key"));
        final Set<String> rejectedProjectKeys =  Filters.getNotValues(activityRequest.getStandardFilters().get("key"));

        Collection<Project> projects = new ArrayList<>();

        // A null or empty include set means every readable project.
        if (projectKeys != null && !projectKeys.isEmpty()){
            Collection<Project> accessableProjects = permissionManager.getProjectsWithReadAccess(currentUser);
            for(Project project: accessableProjects){
                if (projectKeys.contains(project.getKey())){
                    projects.add(project);
                }
            }
        } else {
            projects = permissionManager.getProjectsWithReadAccess(currentUser);
        }

        // Exclusion runs after inclusion and removes through the iterator, so the loop can delete
        // while it walks.
        if (rejectedProjectKeys != null && !rejectedProjectKeys.isEmpty()){
            Iterator<Project> projectIter = projects.iterator();
            while(projectIter.hasNext()){
                Project project = projectIter.next();
                String projectKey = project.getKey();
                if (rejectedProjectKeys.contains(projectKey)){
                    projectIter.remove();
                }
            }
        }
        return projects;
    }

    /**
     * Collects every key of each project into one set; a key shared by two projects appears once.
     */
    private Set<String> getProjectKeysFullList(Collection<Project> projects) {
        Set<String> res = new HashSet<>();
        for (Project project : projects) {
            Long projectId = project.getId();
            res.addAll(projectManager.getAllProjectKeys(projectId));
        }
        return res;
    }

    /**
     * Maps each Jira user key to that user's author email via GitJiraUsersUtil; an empty input
     * gives an empty set.
     */
    private Set<String> getUsersKeys(Set<String> userKeys) {
        Set<String> userEmails = new HashSet<>();
        for (String userKey : userKeys) {
            AuthorInfo userInfo = gitJiraUsersUtil.getAuthorInfoByJiraName(userKey);
            if (userInfo != null && userInfo.getEmail() != null) {
                userEmails.add(userInfo.getEmail());
            }
        }
        return userEmails;
    }

    /**
     * Builds one stream entry for a revision. It resolves the author profile and loads the issues
     * whose keys appear in the full commit message. It packs all of this into a CommitActivity for
     * the renderer, then attaches the commit object, the post verb, the icon and the stylesheet
     * links.
     */
    private StreamsEntry buildStreamsEntry(final RevisionData revisionData) {
        final String commitHash = revisionData.getCommitId();
        final String authorEmail = revisionData.getAuthor().getEmail();
        final String authorName = revisionData.getAuthor().getUserName();
        final UserProfile authorUserProfile = getUserProfileByEmailOrName(authorEmail, authorName);
        final ApplicationUser currentUser = permissionManager.getCurrentUser();

        // Keys found in the full message are looked up as the current user; those that yield no
        // issue give null and are dropped by the filter.
        final Set<Issue> issues = JiraUtilsImpl
            .getIssueKeyStreamFromStrings(revisionData.getRawCommitFullMessage())
            .map(issueKey -> issueService.getIssue(currentUser, issueKey).getIssue())
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());

        final CommitActivity commitActivityInfo = new CommitActivity();
        commitActivityInfo.setBaseUrl(urlManager.getJiraBaseUrl());
        commitActivityInfo.setAuthorName(revisionData.getAuthor().getDisplayName());
        commitActivityInfo.setAuthorProfileUrl(revisionData.getAuthor().getProfileUrl());
        commitActivityInfo.setRepoId(revisionData.getRepository().getRepoIdInt());
        commitActivityInfo.setIssues(issues);
        commitActivityInfo.setCommitHash(commitHash);
        commitActivityInfo.setCommitData(revisionData);

        final StreamsEntry.Renderer renderer = new CommitActivityRenderer(
            commitActivityInfo,

            this.soyRenderer,
            this.buildProperties,
            this.templateRenderer
        );

        // The commit hash is the activity object's id, and its type comes from
        // GitActivityObjectTypes.commit().
        StreamsEntry.ActivityObject activityObject = new StreamsEntry.ActivityObject(StreamsEntry.ActivityObject.params()
            .id(commitHash)
            .alternateLinkUri(URI.create(""))
            .activityObjectType(GitActivityObjectTypes.commit()));
        ActivityVerb verb = ActivityVerbs.post();

        // The entry id is the commit hash parsed as a URI, and the posted date is the revision's
        // timestamp in milliseconds. The three links, all absolute plugin web-resource URLs,
        // supply the icon with a translated tooltip and two stylesheets.
        return new StreamsEntry(StreamsEntry.params()
            .id(URI.create(commitHash))
            .postedDate(new DateTime(revisionData.getTimePerformed().getTime()))
            .authors(ImmutableNonEmptyList.of(authorUserProfile))
            .alternateLinkUri(NONE_URI)
            .renderer(renderer)
            .addActivityObject(activityObject)
            .applicationType(APPLICATION_TYPE)
            .verb(verb)
            .addLink(
                URI.create(this.webResourceManager.getStaticPluginResource(
                        this.buildProperties.getPluginResourceKey("wr-activity-stream"),
                        "activity-stream-plugin-icon16.png",
                        UrlMode.ABSOLUTE
                )),
                "http://streams.atlassian.com/syndication/icon",
                Option.option(
                        this.jiraAuthenticationContext.getI18nHelper().getText("bbb.gp.activitystream.icon.tooltip")
                )
            )
            .addLink(
                URI.create(this.webResourceManager.getStaticPluginResource(
                        this.buildProperties.getPluginResourceKey("wr-activity-stream"),
                        "activity-stream-common.css",
                        UrlMode.ABSOLUTE
                )),
                "http://streams.atlassian.com/syndication/css",
                Option.<String>none()
            )
            .addLink(
                URI.create(this.webResourceManager.getStaticPluginResource(
                        this.buildProperties.getPluginResourceKey("split_activity-stream"),
                        "bundled-activity-stream.css",
                        UrlMode.ABSOLUTE
                )),
                "http://streams.atlassian.com/syndication/css",
                Option.<String>none()
            ),
            this.i18nResolver
        );
    }

    /**
     * Prefers the Jira user matched by the commit email. It falls back to the Git author name when
     * the email is null or matches no user. Example: an email matching Jira user alpha gives
     * alpha's profile, while an unknown email with author name Dev looks up Dev instead.
     */
    private UserProfile getUserProfileByEmailOrName(final String email, final String userName) {
        String resUserName;
        if (email != null) {
            ApplicationUser user = gitJiraUsersUtil.getUserByEmail(email);
            resUserName = (user == null) ? userName : user.getName();
        } else {
            resUserName = userName;
        }

        return userProfileAccessor.getUserProfile(resUserName);
    }
}
