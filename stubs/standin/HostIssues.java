/* Stand-in for the host (issues, projects, versions, statuses, search, links, watchers, notifications): over the host data in memory. */
package standin;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.ServiceResultImpl;
import com.atlassian.jira.bc.config.ConstantsService;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.config.SubTaskManager;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.index.IndexException;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.watchers.WatcherManager;
import com.atlassian.jira.notification.NotificationRecipient;
import com.atlassian.jira.notification.NotificationSchemeManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.task.context.Context;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.atlassian.jira.util.SimpleWarningCollection;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import standin.HostData.IssueImpl;
import standin.HostData.ProjectImpl;
import standin.HostData.VersionImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Issues, projects and what hangs on them, over the host data: the issue and project services
 * answer only for what the user may browse ({@code BROWSE_PROJECTS}); issue updates publish an
 * {@link IssueEvent}. The search understands a small JQL: clauses {@code field = value} and
 * {@code field in (v1, v2)} on {@code issuekey} (also former keys) and {@code project} (key or id),
 * joined by {@code and}, then {@code order by issuekey [asc|desc]}.
 */
public class HostIssues implements IssueService, IssueManager, IssueFactory, SubTaskManager, SearchService,
        ConstantsService, ProjectService, ProjectManager, VersionManager, ChangeHistoryManager, IssueIndexManager,
        IssueLinkManager, IssueLinkTypeManager, WatcherManager, NotificationSchemeManager {

    private final HostData data;
    private final HostUsers users;
    private final EventPublisher events;

    public HostIssues(HostData data, HostUsers users, EventPublisher events) {
        this.data = data;
        this.users = users;
        this.events = events;
    }

    private boolean canBrowse(ApplicationUser user, Project project) {
        return data.hasPermission(ProjectPermissions.BROWSE_PROJECTS.toString(), project, user);
    }

    /** A value with the errors met getting it. */
    static final class Outcome<T> extends ServiceResultImpl implements ServiceOutcome<T> {
        private final T value;

        Outcome(T value, ErrorCollection errors) {
            super(errors, new SimpleWarningCollection());
            this.value = value;
        }

        @Override
        public T getReturnedValue() {
            return value;
        }

        @Override
        public T get() {
            return value;
        }
    }

    private static ErrorCollection errors(String message, ErrorCollection.Reason reason) {
        SimpleErrorCollection errors = new SimpleErrorCollection();
        if (message != null) {
            errors.addErrorMessage(message);
            errors.addReason(reason);
        }
        return errors;
    }

    // ---- issue service and issue manager

    private IssueResult result(IssueImpl issue, ApplicationUser user, Object asked) {
        if (issue == null) {
            return new IssueResult(null, errors("The issue " + asked + " does not exist.", ErrorCollection.Reason.VALIDATION_FAILED));
        }
        if (!canBrowse(user, issue.getProjectObject())) {
            return new IssueResult(null, errors("You do not have the permission to see the issue " + asked + ".", ErrorCollection.Reason.FORBIDDEN));
        }
        return new IssueResult(issue, errors(null, null));
    }

    @Override
    public IssueResult getIssue(ApplicationUser user, Long issueId) {
        return result(data.issue(issueId), user, issueId);
    }

    @Override
    public IssueResult getIssue(ApplicationUser user, String issueKey) {
        return result(issueKey == null ? null : data.issueByKey(issueKey, false), user, issueKey);
    }

    @Override
    public MutableIssue getIssueObject(Long id) {
        return data.issue(id);
    }

    /** Also finds an issue by a key it had before it moved. */
    @Override
    public MutableIssue getIssueObject(String key) {
        return key == null ? null : data.issueByKey(key, false);
    }

    @Override
    public MutableIssue getIssueByCurrentKey(String key) {
        return key == null ? null : data.issueByKey(key, true);
    }

    @Override
    public Set<String> getAllIssueKeys(Long issueId) {
        IssueImpl issue = data.issue(issueId);
        Set<String> keys = new LinkedHashSet<>();
        if (issue != null) {
            keys.add(issue.key);
            keys.addAll(issue.formerKeys);
        }
        return keys;
    }

    @Override
    public Issue createIssueObject(ApplicationUser user, MutableIssue issue) throws CreateException {
        return data.create((IssueImpl) issue, user);
    }

    /** Stores the issue as the caller left it (its updated time too) and publishes the event. */
    @Override
    public Issue updateIssue(ApplicationUser user, MutableIssue issue, EventDispatchOption eventDispatchOption, boolean sendMail) {
        if (data.issue(issue.getId()) == null) {
            throw new IllegalArgumentException("No issue " + issue.getKey());
        }
        data.store((IssueImpl) issue);
        IssueImpl updated = data.issue(issue.getId());
        // The sendMail flag is ignored here, and the event is published whatever the dispatch
        // option, whereas Jira dispatches no event when the option says not to.
        events.publish(new IssueEvent(updated, Collections.emptyMap(), user, eventDispatchOption.getEventTypeId()));
        return updated;
    }

    /** A new, unsaved issue with the fields of the issue. */
    @Override
    public MutableIssue cloneIssue(Issue issue) {
        IssueImpl clone = ((IssueImpl) issue).copy();
        clone.id = null;
        clone.key = null;
        clone.parentId = null;
        return clone;
    }

    @Override
    public void createSubTaskIssueLink(Issue parentIssue, Issue subTaskIssue, ApplicationUser user) throws CreateException {
        if (parentIssue.isSubTask() || !subTaskIssue.isSubTask()) {
            throw new CreateException(subTaskIssue.getKey() + " cannot be a sub-task of " + parentIssue.getKey());
        }
        data.setParent(subTaskIssue.getId(), parentIssue.getId());
    }

    /** The host searches its issues directly, so there is no index to update; checks the issue exists. */
    @Override
    public void reIndex(Issue issue) throws IndexException {
        if (issue == null || data.issue(issue.getId()) == null) {
            throw new IndexException("No such issue: " + issue);
        }
    }

    @Override
    public Collection<ChangeItemBean> getChangeItemsForField(Issue issue, String field) {
        IssueImpl stored = data.issue(issue.getId());
        List<ChangeItemBean> items = new ArrayList<>();
        // Only the Key field has a history in this stub, built from the former keys; any other
        // field gives an empty list, whereas Jira returns the change items it recorded for that
        // field.
        if (stored != null && "Key".equalsIgnoreCase(field)) {
            stored.formerKeys.forEach(key -> items.add(new ChangeItemBean(key)));
        }
        return items;
    }

    // ---- links, watchers, notifications

    @Override
    public boolean isLinkingEnabled() {
        // Always true in this stub, whereas Jira reports whether issue linking is switched on in
        // its settings.
        return true;
    }

    @Override
    public void createIssueLink(Long sourceIssueId, Long destinationIssueId, Long linkTypeId, Long sequence, ApplicationUser user)
            throws CreateException {
        if (data.issue(sourceIssueId) == null || data.issue(destinationIssueId) == null
                || data.linkTypes().stream().noneMatch(t -> t.id.equals(linkTypeId))) {
            throw new CreateException("Cannot link " + sourceIssueId + " to " + destinationIssueId + " with link type " + linkTypeId);
        }
        data.addLink(sourceIssueId, destinationIssueId, linkTypeId, sequence);
    }

    @Override
    public Collection<IssueLinkType> getIssueLinkTypesByName(String name) {
        return data.linkTypes().stream().filter(t -> t.name.equalsIgnoreCase(name)).collect(Collectors.toList());
    }

    @Override
    public void createIssueLinkType(String name, String outward, String inward, String style) {
        data.addLinkType(name, outward, inward, style);
    }

    @Override
    public boolean isWatching(ApplicationUser user, Issue issue) {
        IssueImpl stored = data.issue(issue.getId());
        return user != null && stored != null && stored.watchers.contains(user.getName());
    }

    @Override
    public void startWatching(ApplicationUser user, Issue issue) {
        data.addWatcher(issue.getId(), user);
    }

    @Override
    public void startWatching(ApplicationUser user, Collection<Issue> issues, Context taskContext) {
        issues.forEach(issue -> startWatching(user, issue));
    }

    /** Reporter, assignee and watchers of the issue who may browse it. */
    @Override
    public Collection<NotificationRecipient> getRecipients(IssueEvent event) {
        IssueImpl issue = data.issue(event.getIssue().getId());
        Set<ApplicationUser> recipients = new LinkedHashSet<>();
        if (issue != null) {
            recipients.add(issue.getReporter());
            recipients.add(issue.getAssignee());
            issue.watchers.forEach(name -> recipients.add(data.userByName(name)));
        }
        // Recipients here come from the issue alone, whereas Jira resolves them through the
        // notification scheme of the issue's project for the event.
        return recipients.stream().filter(u -> u != null && canBrowse(u, issue.getProjectObject()))
                .map(NotificationRecipient::new).collect(Collectors.toList());
    }

    // ---- projects, versions, statuses

    @Override
    public ServiceOutcome<List<Project>> getAllProjects(ApplicationUser user) {
        return new Outcome<>(data.projects().stream().filter(p -> canBrowse(user, p)).collect(Collectors.toList()), errors(null, null));
    }

    @Override
    public GetProjectResult getProjectByKey(ApplicationUser user, String key) {
        ProjectImpl project = data.projectByKey(key);
        if (project == null) {
            return new GetProjectResult(errors("No project could be found with key '" + key + "'.", ErrorCollection.Reason.VALIDATION_FAILED), null);
        }
        if (!canBrowse(user, project)) {
            return new GetProjectResult(errors("You cannot view the project '" + key + "'.", ErrorCollection.Reason.FORBIDDEN), null);
        }
        return new GetProjectResult(errors(null, null), project);
    }

    /** As the logged-in user. */
    @Override
    public GetProjectResult getProjectByKey(String key) {
        return getProjectByKey(users.getLoggedInUser(), key);
    }

    @Override
    public long getProjectCount() {
        return data.projects().size();
    }

    @Override
    public Project getProjectObj(Long id) {
        return data.project(id);
    }

    @Override
    public Project getProjectObjByKeyIgnoreCase(String key) {
        return data.projectByKey(key);
    }

    @Override
    public List<Project> getProjectObjects() {
        return new ArrayList<>(data.projects());
    }

    @Override
    public Collection<String> getAllProjectKeys(Long projectId) {
        ProjectImpl project = data.project(projectId);
        List<String> keys = new ArrayList<>();
        if (project != null) {
            keys.add(project.key);
            keys.addAll(project.formerKeys);
        }
        return keys;
    }

    @Override
    public Collection<Issue> getIssuesWithFixVersion(Version version) {
        return issuesWithVersion(version, true);
    }

    @Override
    public Collection<Issue> getIssuesWithAffectsVersion(Version version) {
        return issuesWithVersion(version, false);
    }

    private Collection<Issue> issuesWithVersion(Version version, boolean fix) {
        VersionImpl v = data.version(version);
        return v == null ? new ArrayList<>()
                : data.issues().stream().filter(i -> i.hasVersion(v, fix)).collect(Collectors.toList());
    }

    @Override
    public ServiceOutcome<Collection<Status>> getAllStatuses(ApplicationUser user) {
        return new Outcome<>(new ArrayList<>(data.statuses()), errors(null, null));
    }

    // ---- search

    private static final Pattern TOKEN = Pattern.compile("\\s*(\"[^\"]*\"|[(),=]|[^\\s(),=\"]+)");

    /** A parsed query: what an issue must match, and its order. */
    static final class Jql implements Query {
        final String text;
        final Predicate<IssueImpl> where;
        final Comparator<Issue> order;

        Jql(String text, Predicate<IssueImpl> where, Comparator<Issue> order) {
            this.text = text;
            this.where = where;
            this.order = order;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /** @throws IllegalArgumentException when the query is not of the JQL this host understands */
    @Override
    public ParseResult parseQuery(ApplicationUser user, String query) {
        try {
            // Jira's parseQuery reports a query it cannot parse as errors in the returned
            // ParseResult; this stub throws IllegalArgumentException instead, an incomplete query
            // included.
            return new ParseResult(parse(query));
        } catch (IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Incomplete query: " + query, e);
        }
    }

    private Jql parse(String query) {
        List<String> tokens = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(query);
        int end = 0;
        while (matcher.lookingAt()) {
            String token = matcher.group(1);
            tokens.add(token.startsWith("\"") ? token.substring(1, token.length() - 1) : token);
            end = matcher.end();
            matcher.region(end, query.length());
        }
        if (!query.substring(end).trim().isEmpty()) {
            throw new IllegalArgumentException("Cannot parse the query at: " + query.substring(end));
        }
        Predicate<IssueImpl> where = i -> true;
        Comparator<Issue> order = Comparator.comparing(Issue::getId);
        int i = 0;
        while (i < tokens.size() && !tokens.get(i).equalsIgnoreCase("order")) {
            if (i > 0 && !tokens.get(i++).equalsIgnoreCase("and")) {
                throw new IllegalArgumentException("Expected 'and' in: " + query);
            }
            Function<IssueImpl, Collection<String>> field = field(tokens.get(i++));
            String operator = tokens.get(i++).toLowerCase(Locale.ROOT);
            List<String> values = new ArrayList<>();
            if (operator.equals("in")) {
                expect(tokens, i++, "(", query);
                while (!tokens.get(i).equals(")")) {
                    values.add(tokens.get(i++));
                    if (tokens.get(i).equals(",")) {
                        i++;
                    }
                }
                i++;
            } else if (operator.equals("=")) {
                values.add(tokens.get(i++));
            } else {
                throw new IllegalArgumentException("Unknown operator " + operator + " in: " + query);
            }
            where = where.and(issue -> field.apply(issue).stream().anyMatch(v -> values.stream().anyMatch(v::equalsIgnoreCase)));
        }
        if (i < tokens.size()) {
            expect(tokens, ++i, "by", query);
            String by = tokens.get(++i).toLowerCase(Locale.ROOT);
            if (!by.equals("issuekey") && !by.equals("key")) {
                throw new IllegalArgumentException("Cannot order by " + by);
            }
            order = IssueImpl.BY_KEY;
            if (++i < tokens.size() && tokens.get(i).equalsIgnoreCase("desc")) {
                order = order.reversed();
            }
        }
        return new Jql(query, where, order);
    }

    private static void expect(List<String> tokens, int i, String token, String query) {
        if (i >= tokens.size() || !tokens.get(i).equalsIgnoreCase(token)) {
            throw new IllegalArgumentException("Expected '" + token + "' in: " + query);
        }
    }

    private static Function<IssueImpl, Collection<String>> field(String name) {
        switch (name.toLowerCase(Locale.ROOT)) {
            case "issuekey":
            case "key":
                return issue -> {
                    List<String> keys = new ArrayList<>(issue.formerKeys);
                    keys.add(issue.key);
                    return keys;
                };
            case "project":
                return issue -> Arrays.asList(issue.getProjectObject().getKey(), String.valueOf(issue.getProjectId()));
            default:
                throw new IllegalArgumentException("Unknown field " + name);
        }
    }

    private List<Issue> matches(ApplicationUser user, Query query) throws SearchException {
        if (!(query instanceof Jql)) {
            throw new SearchException("Not a query of this host: " + query);
        }
        Jql jql = (Jql) query;
        return data.issues().stream().filter(issue -> canBrowse(user, issue.getProjectObject()) && jql.where.test(issue))
                .sorted(jql.order).collect(Collectors.toList());
    }

    @Override
    public SearchResults<Issue> search(ApplicationUser user, Query query, PagerFilter pager) throws SearchException {
        List<Issue> page = matches(user, query).stream().skip(pager.getStart()).limit(pager.getMax()).collect(Collectors.toList());
        return () -> page;
    }

    @Override
    public long searchCount(ApplicationUser user, Query query) throws SearchException {
        return matches(user, query).size();
    }
}
