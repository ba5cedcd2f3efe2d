/* Stand-in for the host (the issue-tracker server): its users, groups, projects and issues, read from host-data.json and kept in memory. */
package standin;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.status.category.StatusCategory;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginInformation;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * The host's data: users with their groups and feature flags, global and project permissions (lists of groups, the
 * group {@code anyone} meaning everybody incl. anonymous), issue types, priorities, statuses,
 * workflow transitions (setting resolutions), link types, projects with versions, and issues with watchers,
 * comments and work logs. Loaded from {@code /standin/host-data.json}; changes stay in memory.
 * Lookups hand out copies of issues; {@link #store} writes a copy back.
 */
public class HostData {

    static final String RESOURCE = "/standin/host-data.json";

    // read from the data file
    private String version;
    private List<PluginImpl> plugins = new ArrayList<>();
    private List<UserImpl> users = new ArrayList<>();
    private Map<String, List<String>> globalPermissions = new LinkedHashMap<>();
    private List<String> features = new ArrayList<>();
    private List<Constant> issueTypes = new ArrayList<>();
    private List<Constant> priorities = new ArrayList<>();
    private List<Constant> statuses = new ArrayList<>();
    private List<Transition> transitions = new ArrayList<>();
    private List<LinkTypeImpl> linkTypes = new ArrayList<>();
    private List<ProjectImpl> projects = new ArrayList<>();
    private List<IssueImpl> issues = new ArrayList<>();

    private transient String baseUrl;
    private transient Map<Long, IssueImpl> issuesById;
    private transient List<Long[]> links;

    /** Reads the data file from the classpath. */
    public static HostData load(String baseUrl) {
        Gson gson = new GsonBuilder().registerTypeAdapter(Timestamp.class,
                (JsonDeserializer<Timestamp>) (json, type, context) -> Timestamp.from(Instant.parse(json.getAsString()))).create();
        HostData data;
        try (InputStream in = Objects.requireNonNull(HostData.class.getResourceAsStream(RESOURCE), RESOURCE)) {
            data = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), HostData.class);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + RESOURCE, e);
        }
        data.baseUrl = baseUrl;
        data.issuesById = new LinkedHashMap<>();
        data.links = new ArrayList<>();
        data.issueTypes.forEach(t -> t.data = data);
        data.priorities.forEach(p -> p.data = data);
        for (ProjectImpl project : data.projects) {
            project.data = data;
            project.versions.forEach(v -> v.project = project);
        }
        for (IssueImpl issue : data.issues) {
            issue.data = data;
            issue.project = data.projectByKey(IssueImpl.projectKey(issue.key)).id;
            data.issuesById.put(issue.id, issue);
        }
        for (IssueImpl issue : data.issues) {
            issue.parentId = issue.parent == null ? null : data.issueByKey(issue.parent, false).id;
        }
        return data;
    }

    String baseUrl() {
        return baseUrl;
    }

    /** The host's version, e.g. {@code 9.12.0}. */
    String version() {
        return version;
    }

    /** The other plug-ins installed and enabled in the host. */
    List<PluginImpl> plugins() {
        return Collections.unmodifiableList(plugins);
    }

    // ---- users, groups, permissions

    List<UserImpl> users() {
        return Collections.unmodifiableList(users);
    }

    /** The host's own record of a user (by key), or null. */
    UserImpl user(ApplicationUser user) {
        return user == null ? null : userByKey(user.getKey());
    }

    UserImpl userByKey(String key) {
        return users.stream().filter(u -> u.getKey().equals(key)).findFirst().orElse(null);
    }

    UserImpl userByName(String name) {
        return users.stream().filter(u -> u.name.equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    UserImpl userById(Long id) {
        return users.stream().filter(u -> u.id.equals(id)).findFirst().orElse(null);
    }

    List<UserImpl> usersInGroup(String group) {
        return users.stream().filter(u -> u.groups.contains(group)).collect(Collectors.toList());
    }

    List<String> features() {
        return Collections.unmodifiableList(features);
    }

    /** The groups holding a global permission ({@code ADMINISTER}, {@code SYSTEM_ADMIN}). */
    List<String> globalPermissionGroups(String permission) {
        return globalPermissions.getOrDefault(permission, Collections.emptyList());
    }

    boolean hasGlobalPermission(String permission, ApplicationUser user) {
        return member(user, globalPermissionGroups(permission));
    }

    /** The project permission keys that the projects grant. */
    List<String> projectPermissionKeys() {
        return projects.stream().flatMap(p -> p.permissions.keySet().stream()).distinct().collect(Collectors.toList());
    }

    boolean hasPermission(String permission, Project project, ApplicationUser user) {
        ProjectImpl p = project == null ? null : project(project.getId());
        // Grants a project permission only through the group lists in the data file. Jira's
        // permission schemes can also grant a permission to project roles, single users, the
        // reporter or the assignee; this stub has no way to express those grants.
        return p != null && member(user, p.permissions.getOrDefault(permission, Collections.emptyList()));
    }

    private boolean member(ApplicationUser user, List<String> groups) {
        UserImpl u = user(user);
        return groups.contains("anyone") || u != null && u.isActive() && u.groups.stream().anyMatch(groups::contains);
    }

    // ---- constants

    List<Constant> issueTypes() {
        return Collections.unmodifiableList(issueTypes);
    }

    List<Constant> statuses() {
        return Collections.unmodifiableList(statuses);
    }

    List<Transition> transitions() {
        return Collections.unmodifiableList(transitions);
    }

    private <T> T named(Collection<T> items, String name, Function<T, String> getName) {
        return name == null ? null : items.stream().filter(i -> name.equalsIgnoreCase(getName.apply(i))).findFirst().orElse(null);
    }

    // ---- projects and versions

    List<ProjectImpl> projects() {
        return Collections.unmodifiableList(projects);
    }

    ProjectImpl project(Long id) {
        return projects.stream().filter(p -> p.id.equals(id)).findFirst().orElse(null);
    }

    ProjectImpl projectByKey(String key) {
        return named(projects, key, p -> p.key);
    }

    VersionImpl version(Version version) {
        return projects.stream().flatMap(p -> p.versions.stream()).filter(v -> v.equals(version)).findFirst().orElse(null);
    }

    // ---- issues

    /** Copies of all issues, ordered by id. */
    synchronized List<IssueImpl> issues() {
        return issuesById.values().stream().map(IssueImpl::copy).collect(Collectors.toList());
    }

    synchronized IssueImpl issue(Long id) {
        IssueImpl issue = id == null ? null : issuesById.get(id);
        return issue == null ? null : issue.copy();
    }

    /** A copy of the issue with that key, also found by a former key unless {@code currentOnly}. */
    synchronized IssueImpl issueByKey(String key, boolean currentOnly) {
        for (IssueImpl issue : issuesById.values()) {
            if (issue.key.equalsIgnoreCase(key) || !currentOnly && issue.formerKeys.stream().anyMatch(key::equalsIgnoreCase)) {
                return issue.copy();
            }
        }
        return null;
    }

    /** Writes the fields of a copy back to the issue. */
    synchronized void store(IssueImpl issue) {
        if (issue.id == null || !issuesById.containsKey(issue.id)) {
            throw new IllegalStateException("Not a stored issue: " + issue.key);
        }
        IssueImpl copy = issue.copy();
        copy.key = issuesById.get(issue.id).key;
        issuesById.put(issue.id, copy);
    }

    /** Stores a new issue under the next id and key of its project, created and updated now when unset. */
    synchronized IssueImpl create(IssueImpl issue, ApplicationUser user) throws CreateException {
        ProjectImpl project = project(issue.project);
        if (project == null || issue.summary == null || issue.summary.trim().isEmpty() || issue.getIssueType() == null) {
            throw new CreateException("An issue needs a project, a summary and an issue type");
        }
        IssueImpl created = issue.copy();
        created.data = this;
        created.id = issuesById.keySet().stream().max(Long::compare).orElse(9999L) + 1;
        long number = issuesById.values().stream().filter(i -> i.project.equals(project.id))
                .mapToLong(IssueImpl::number).max().orElse(0) + 1;
        created.key = project.key + "-" + number;
        created.created = created.created != null ? created.created : new Timestamp(System.currentTimeMillis());
        created.updated = created.updated != null ? created.updated : created.created;
        // A new issue always starts in the first status listed in the data file. Jira instead
        // starts it in the initial status of the workflow for its project and issue type.
        created.status = statuses.get(0).name;
        created.resolution = null;
        created.reporter = created.reporter != null ? created.reporter : user == null ? null : user.getName();
        created.watchers = new ArrayList<>();
        created.comments = new ArrayList<>();
        created.worklogs = new ArrayList<>();
        created.formerKeys = new ArrayList<>();
        created.fixVersions = new ArrayList<>(created.fixVersions);
        created.affectsVersions = new ArrayList<>(created.affectsVersions);
        issuesById.put(created.id, created);
        return created.copy();
    }

    synchronized void setParent(Long subTaskId, Long parentId) {
        issuesById.get(subTaskId).parentId = parentId;
    }

    synchronized void addWatcher(Long issueId, ApplicationUser user) {
        List<String> watchers = issuesById.get(issueId).watchers;
        if (!watchers.contains(user.getName())) {
            watchers.add(user.getName());
        }
    }

    synchronized void addComment(Long issueId, ApplicationUser author, String body) {
        IssueImpl issue = issuesById.get(issueId);
        issue.comments.add(new Entry(author.getName(), body, null));
        issue.updated = now();
    }

    /** Logs work: adds to the time spent and takes it off the remaining estimate. */
    synchronized void addWorklog(Long issueId, ApplicationUser author, long seconds, String comment) {
        IssueImpl issue = issuesById.get(issueId);
        issue.worklogs.add(new Entry(author.getName(), comment, seconds));
        issue.timeSpent = (issue.timeSpent == null ? 0 : issue.timeSpent) + seconds;
        issue.estimate = issue.estimate == null ? null : Math.max(0, issue.estimate - seconds);
        issue.updated = now();
    }

    /** Moves the issue along the transition, setting or clearing its resolution. */
    synchronized void transition(Long issueId, Transition transition) {
        IssueImpl issue = issuesById.get(issueId);
        // The status and resolution are set directly, and whether the transition applies from the
        // current status is not checked here, so callers must test appliesTo first. Jira checks a
        // transition's conditions and validators before it runs and its post functions afterwards.
        // This stub runs none of these, apart from setting the resolution.
        issue.status = transition.to;
        issue.resolution = transition.resolution;
        issue.updated = now();
    }

    synchronized void addLink(Long source, Long destination, Long type, Long sequence) {
        links.add(new Long[] {source, destination, type, sequence});
    }

    synchronized List<LinkTypeImpl> linkTypes() {
        return new ArrayList<>(linkTypes);
    }

    synchronized void addLinkType(String name, String outward, String inward, String style) {
        LinkTypeImpl type = new LinkTypeImpl();
        type.id = linkTypes.stream().map(t -> t.id).max(Long::compare).orElse(9999L) + 1;
        type.name = name;
        type.outward = outward;
        type.inward = inward;
        type.style = style;
        linkTypes.add(type);
    }

    private static Timestamp now() {
        return new Timestamp(System.currentTimeMillis());
    }

    // ---- value objects

    /** A user of the host; the same user (by key) is equal. */
    public static class UserImpl implements ApplicationUser, User {
        Long id;
        String name;
        String key;
        String displayName;
        String email;
        String password;
        String timeZone;
        String locale;
        Boolean inactive;
        List<String> groups = new ArrayList<>();
        List<String> features = new ArrayList<>();

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public String getKey() {
            return key != null ? key : name.toLowerCase(Locale.ROOT);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getUsername() {
            return name;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public String getEmailAddress() {
            return email;
        }

        boolean isActive() {
            return !Boolean.TRUE.equals(inactive);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ApplicationUser && getKey().equals(((ApplicationUser) o).getKey());
        }

        @Override
        public int hashCode() {
            return getKey().hashCode();
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** An installed plug-in. */
    public static class PluginImpl implements Plugin {
        String key;
        String version;

        PluginImpl(String key, String version) {
            this.key = key;
            this.version = version;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public PluginInformation getPluginInformation() {
            return new PluginInformation(version);
        }
    }

    /**
     * A named constant of the host: an issue type, priority, status (its own category, named by
     * its colour), resolution or group.
     */
    public static class Constant implements IssueType, Priority, Status, StatusCategory, Resolution, Group {
        String id;
        String name;
        String description;
        String icon;
        String color;
        Long sequence;
        Boolean subTask;
        transient HostData data;

        Constant(String name) {
            this.name = name;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public String getCompleteIconUrl() {
            return icon == null ? null : data.baseUrl + icon;
        }

        @Override
        public boolean isSubTask() {
            return Boolean.TRUE.equals(subTask);
        }

        @Override
        public Long getSequence() {
            return sequence;
        }

        @Override
        public StatusCategory getStatusCategory() {
            // Each status acts as its own category here, with the colour taken from its data
            // entry. In Jira, statuses share a small fixed set of status categories.
            return this;
        }

        @Override
        public String getColorName() {
            return color;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** A workflow step: from one of the statuses (any when none is named) to another, setting the resolution. */
    static class Transition {
        String name;
        List<String> from = new ArrayList<>();
        String to;
        String resolution;
        Long event;

        boolean appliesTo(Issue issue) {
            Status status = issue.getStatus();
            return from.isEmpty() || status != null && from.stream().anyMatch(s -> s.equalsIgnoreCase(status.getName()));
        }
    }

    static class LinkTypeImpl implements IssueLinkType {
        Long id;
        String name;
        String outward;
        String inward;
        String style;

        @Override
        public Long getId() {
            return id;
        }
    }

    public static class ProjectImpl implements Project {
        Long id;
        String key;
        String name;
        List<String> formerKeys = new ArrayList<>();
        List<String> issueTypes;
        Map<String, List<String>> permissions = new LinkedHashMap<>();
        List<VersionImpl> versions = new ArrayList<>();
        transient HostData data;

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public String getName() {
            return name;
        }

        /** The issue types of the project: those the data file names, or all. */
        @Override
        public Collection<IssueType> getIssueTypes() {
            return data.issueTypes.stream().filter(t -> issueTypes == null || issueTypes.contains(t.name))
                    .collect(Collectors.toList());
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Project && id.equals(((Project) o).getId());
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        @Override
        public String toString() {
            return key;
        }
    }

    public static class VersionImpl implements Version {
        Long id;
        String name;
        transient ProjectImpl project;

        @Override
        public Project getProject() {
            return project;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof VersionImpl && id.equals(((VersionImpl) o).id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** A comment on an issue, or logged work (seconds) with an optional comment. */
    public static class Entry {
        String author;
        String text;
        Long seconds;
        Timestamp created;

        Entry(String author, String text, Long seconds) {
            this.author = author;
            this.text = text;
            this.seconds = seconds;
            this.created = now();
        }

        @Override
        public String toString() {
            return created + " " + author + (seconds != null ? " logged " + seconds / 60 + " min" : "") + (text != null ? ": " + text : "");
        }
    }

    /**
     * An issue. Its type, status, priority, resolution and people are kept by name and looked up in
     * the data; its lists are shared by all copies and changed only through the data.
     */
    public static class IssueImpl implements MutableIssue, Cloneable {
        Long id;
        String key;
        String type;
        String summary;
        String description;
        String status;
        String priority;
        String resolution;
        String reporter;
        String assignee;
        String parent;
        Timestamp created;
        Timestamp updated;
        Long originalEstimate;
        Long estimate;
        Long timeSpent;
        List<String> formerKeys = new ArrayList<>();
        List<String> watchers = new ArrayList<>();
        List<String> fixVersions = new ArrayList<>();
        List<String> affectsVersions = new ArrayList<>();
        List<Entry> comments = new ArrayList<>();
        List<Entry> worklogs = new ArrayList<>();
        transient Long project;
        transient Long parentId;
        transient HostData data;

        /** The issues in key order: by project key, then by number. */
        static final Comparator<Issue> BY_KEY = Comparator.comparing((Issue i) -> projectKey(i.getKey()))
                .thenComparingLong(i -> ((IssueImpl) i).number());

        static String projectKey(String key) {
            return key.substring(0, key.lastIndexOf('-'));
        }

        long number() {
            return Long.parseLong(key.substring(key.lastIndexOf('-') + 1));
        }

        IssueImpl copy() {
            try {
                return (IssueImpl) clone();
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public String getSummary() {
            return summary;
        }

        @Override
        public Long getProjectId() {
            return project;
        }

        @Override
        public Project getProjectObject() {
            return data.project(project);
        }

        @Override
        public IssueType getIssueType() {
            return data.named(data.issueTypes, type, t -> t.name);
        }

        @Override
        public boolean isSubTask() {
            IssueType issueType = getIssueType();
            return issueType != null && issueType.isSubTask();
        }

        @Override
        public Issue getParentObject() {
            return data.issue(parentId);
        }

        @Override
        public Priority getPriority() {
            return data.named(data.priorities, priority, p -> p.name);
        }

        @Override
        public Status getStatus() {
            return data.named(data.statuses, status, s -> s.name);
        }

        @Override
        public Resolution getResolution() {
            // Builds a new Constant that holds only the resolution's name. Its id, description and
            // icon are null, and its data is unset, so getCompleteIconUrl gives null. Jira returns
            // the configured resolution object, which has all of these.
            return resolution == null ? null : new Constant(resolution);
        }

        @Override
        public ApplicationUser getAssignee() {
            return assignee == null ? null : data.userByName(assignee);
        }

        @Override
        public ApplicationUser getReporter() {
            return reporter == null ? null : data.userByName(reporter);
        }

        @Override
        public Timestamp getUpdated() {
            return updated;
        }

        /** The comments and the logged work, oldest first. */
        public List<Entry> getComments() {
            synchronized (data) {
                return new ArrayList<>(comments);
            }
        }

        public List<Entry> getWorklogs() {
            synchronized (data) {
                return new ArrayList<>(worklogs);
            }
        }

        boolean hasVersion(VersionImpl version, boolean fix) {
            return project.equals(version.project.id) && (fix ? fixVersions : affectsVersions).contains(version.name);
        }

        @Override
        public void setSummary(String summary) {
            this.summary = summary;
        }

        @Override
        public void setDescription(String description) {
            this.description = description;
        }

        @Override
        public void setIssueTypeObject(IssueType issueType) {
            this.type = issueType == null ? null : issueType.getName();
        }

        @Override
        public void setAssignee(ApplicationUser assignee) {
            this.assignee = assignee == null ? null : assignee.getName();
        }

        @Override
        public void setReporter(ApplicationUser reporter) {
            this.reporter = reporter == null ? null : reporter.getName();
        }

        @Override
        public void setCreated(Timestamp created) {
            this.created = created;
        }

        @Override
        public void setUpdated(Timestamp updated) {
            this.updated = updated;
        }

        @Override
        public void setEstimate(Long estimate) {
            this.estimate = estimate;
        }

        @Override
        public void setOriginalEstimate(Long originalEstimate) {
            this.originalEstimate = originalEstimate;
        }

        @Override
        public void setTimeSpent(Long timeSpent) {
            this.timeSpent = timeSpent;
        }

        /** Writes this copy's fields back to the host's issue. */
        @Override
        public void store() {
            data.store(this);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Issue && id != null && id.equals(((Issue) o).getId());
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(id);
        }

        @Override
        public String toString() {
            return key;
        }
    }
}
