/* Stand-in for the host (users, groups, permissions, the logged-in user, time zones, user history, i18n, date formats): over the host data. */
package standin;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.bc.user.search.UserSearchParams;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.permission.ProjectPermission;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.timezone.TimeZoneManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserHistoryItem;
import com.atlassian.jira.user.UserHistoryManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.streams.api.UserProfile;
import com.atlassian.streams.spi.UserProfileAccessor;
import standin.HostData.UserImpl;

import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The users of the host data and what depends on who is asking: log-in, the thread's logged-in
 * user, user search, project and global permissions, groups, time zones, the user's history of
 * visited items, and the texts of the plug-in's i18n bundle ({@value #BUNDLE}) and date formats in
 * the user's locale ({@value #LOCALE_PREFERENCE} preference, else the data file's locale, else
 * English) and time zone.
 */
public class HostUsers implements UserManager, com.atlassian.sal.api.user.UserManager, UserSearchService,
        JiraAuthenticationContext, PermissionManager, GlobalPermissionManager, GroupManager, TimeZoneManager,
        UserHistoryManager, UserProfileAccessor, I18nHelper.BeanFactory, I18nResolver, DateTimeFormatterFactory {

    static final String BUNDLE = "i18n.git-plugin";
    static final String LOCALE_PREFERENCE = "jira.user.locale";
    private static final int HISTORY_SIZE = 50;

    private final HostData data;
    private final HostProperties properties;
    private final ThreadLocal<ApplicationUser> current = new ThreadLocal<>();
    private final Map<String, LinkedList<String>> history = new ConcurrentHashMap<>();
    /** The texts in the locale of whoever is logged in when a text is asked for. */
    final I18nHelper i18n = new I18n(null);
    /** Dates for whoever is logged in when a date is formatted. */
    final DateTimeFormatter dateTimeFormatter = new Formatter(null, false, DateTimeStyle.COMPLETE);

    public HostUsers(HostData data, HostProperties properties) {
        this.data = data;
        this.properties = properties;
    }

    // ---- log-in and the logged-in user

    /** @return the active user of that name and password, or null */
    public ApplicationUser logIn(String username, String password) {
        UserImpl user = username == null ? null : data.userByName(username);
        return user != null && user.isActive() && user.password != null && user.password.equals(password) ? user : null;
    }

    /** Sets the thread's logged-in user (null: anonymous). */
    public void setCurrentUser(ApplicationUser user) {
        if (user == null) {
            current.remove();
        } else {
            current.set(user);
        }
    }

    @Override
    public ApplicationUser getLoggedInUser() {
        return current.get();
    }

    @Override
    public I18nHelper getI18nHelper() {
        return getInstance(getLoggedInUser());
    }

    @Override
    public boolean authenticate(String username, String password) {
        return logIn(username, password) != null;
    }

    @Override
    public boolean isSystemAdmin(String username) {
        return username != null && data.hasGlobalPermission("SYSTEM_ADMIN", data.userByName(username));
    }

    // ---- users and groups

    @Override
    public Optional<ApplicationUser> getUserById(Long id) {
        return Optional.ofNullable(data.userById(id));
    }

    @Override
    public ApplicationUser getUserByKey(String key) {
        return data.userByKey(key);
    }

    @Override
    public ApplicationUser getUserByName(String userName) {
        return userName == null ? null : data.userByName(userName);
    }

    /** Users whose name, display name or e-mail contains the query (ignoring case), by display name. */
    @Override
    public Collection<ApplicationUser> findUsers(String query, UserSearchParams params) {
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty() && !params.allowEmptyQuery()) {
            return new ArrayList<>();
        }
        // The params' result limit and their choice of whether e-mail addresses may match are not
        // applied here. Every matching user is returned and e-mail always counts, whereas Jira's
        // user search honours both settings.
        return data.users().stream()
                .filter(u -> u.isActive() ? params.includeActive() : params.includeInactive())
                .filter(u -> Stream.of(u.name, u.displayName, u.email)
                        .anyMatch(s -> s != null && s.toLowerCase(Locale.ROOT).contains(q)))
                .sorted(Comparator.comparing(UserImpl::getDisplayName, String.CASE_INSENSITIVE_ORDER))
                .collect(Collectors.toList());
    }

    @Override
    public Iterable<ApplicationUser> findUsersByEmail(String email) {
        return data.users().stream().filter(u -> u.email != null && u.email.equalsIgnoreCase(email))
                .collect(Collectors.toList());
    }

    @Override
    public Collection<ApplicationUser> getUsersInGroup(Group group) {
        return new ArrayList<>(data.usersInGroup(group.getName()));
    }

    @Override
    public UserProfile getUserProfile(String username) {
        if (username == null) {
            return null;
        }
        UserImpl user = data.userByName(username);
        return user == null ? new UserProfile(username, username) : new UserProfile(user.name, user.displayName);
    }

    // ---- permissions

    @Override
    public Collection<ProjectPermission> getAllProjectPermissions() {
        return data.projectPermissionKeys().stream()
                .map(key -> (ProjectPermission) () -> new ProjectPermissionKey(key)).collect(Collectors.toList());
    }

    @Override
    public boolean hasPermission(ProjectPermissionKey permission, Issue issue, ApplicationUser user) {
        return issue != null && hasPermission(permission, issue.getProjectObject(), user);
    }

    @Override
    public boolean hasPermission(ProjectPermissionKey permission, Project project, ApplicationUser user) {
        return data.hasPermission(permission.toString(), project, user);
    }

    /** System administrators are administrators too. */
    @Override
    public boolean hasPermission(GlobalPermissionKey permission, ApplicationUser user) {
        return data.hasGlobalPermission(permission.toString(), user)
                || permission.equals(GlobalPermissionKey.ADMINISTER) && data.hasGlobalPermission("SYSTEM_ADMIN", user);
    }

    @Override
    public Collection<Group> getGroupsWithPermission(GlobalPermissionKey permission) {
        return data.globalPermissionGroups(permission.toString()).stream().map(HostData.Constant::new).collect(Collectors.toList());
    }

    // ---- time zones and history

    @Override
    public TimeZone getLoggedInUserTimeZone() {
        return getTimeZoneforUser(getLoggedInUser());
    }

    /**
     * A user without a time zone of their own gets the JVM's default zone here. Jira instead uses
     * the default user time zone set in its administration.
     */
    @Override
    public TimeZone getTimeZoneforUser(ApplicationUser user) {
        UserImpl u = data.user(user);
        return u != null && u.timeZone != null ? TimeZone.getTimeZone(u.timeZone) : TimeZone.getDefault();
    }

    /** Puts the item first in the user's history of that type, keeping the last {@value #HISTORY_SIZE}. */
    @Override
    public void addItemToHistory(UserHistoryItem.Type type, ApplicationUser user, String entityId) {
        LinkedList<String> items = history.computeIfAbsent(type.getName() + "#" + (user == null ? "" : user.getKey()), k -> new LinkedList<>());
        synchronized (items) {
            items.remove(entityId);
            items.addFirst(entityId);
            while (items.size() > HISTORY_SIZE) {
                items.removeLast();
            }
        }
    }

    /** The user's history of that type, most recent first. */
    @Override
    public List<UserHistoryItem> getHistory(UserHistoryItem.Type type, ApplicationUser user) {
        LinkedList<String> items = history.getOrDefault(type.getName() + "#" + (user == null ? "" : user.getKey()), new LinkedList<>());
        synchronized (items) {
            return items.stream().map(id -> (UserHistoryItem) () -> id).collect(Collectors.toList());
        }
    }

    // ---- i18n

    /** The user's locale: the preference, else the one of the data file, else English. */
    Locale locale(ApplicationUser user) {
        UserImpl u = data.user(user);
        String tag = null;
        if (u != null) {
            tag = properties.getExtendedPreferences(u).containsValue(LOCALE_PREFERENCE)
                    ? properties.getExtendedPreferences(u).getText(LOCALE_PREFERENCE) : u.locale;
        }
        return tag == null ? Locale.ENGLISH : Locale.forLanguageTag(tag.replace('_', '-'));
    }

    private static ResourceBundle bundle(Locale locale) {
        try {
            return ResourceBundle.getBundle(BUNDLE, locale, HostUsers.class.getClassLoader());
        } catch (MissingResourceException e) {
            return new ListResourceBundle() {
                @Override
                protected Object[][] getContents() {
                    return new Object[0][];
                }
            };
        }
    }

    @Override
    public I18nHelper getInstance(ApplicationUser user) {
        return new I18n(locale(user));
    }

    @Override
    public Map<String, String> getAllTranslationsForPrefix(String prefix) {
        return getAllTranslationsForPrefix(prefix, locale(getLoggedInUser()));
    }

    @Override
    public Map<String, String> getAllTranslationsForPrefix(String prefix, Locale locale) {
        ResourceBundle bundle = bundle(locale);
        Map<String, String> texts = new LinkedHashMap<>();
        bundle.keySet().stream().filter(key -> key.startsWith(prefix)).sorted().forEach(key -> texts.put(key, bundle.getString(key)));
        return texts;
    }

    /**
     * The bundle's text of a key as a {@link MessageFormat} pattern with the parameters (so a quote is
     * written {@code ''}); a missing key gives the key.
     */
    final class I18n implements I18nHelper {
        private final Locale locale;

        /** @param locale the locale, or null for the logged-in user's at each call */
        I18n(Locale locale) {
            this.locale = locale;
        }

        @Override
        public Locale getLocale() {
            return locale != null ? locale : locale(getLoggedInUser());
        }

        @Override
        public String getText(String key) {
            return getText(key, new Object[0]);
        }

        @Override
        public String getText(String key, Object... params) {
            Locale locale = getLocale();
            ResourceBundle bundle = bundle(locale);
            if (key == null || !bundle.containsKey(key)) {
                return key;
            }
            String text = bundle.getString(key);
            try {
                return new MessageFormat(text, locale).format(params == null ? new Object[0] : params);
            } catch (IllegalArgumentException e) {
                return text;
            }
        }
    }

    // ---- dates

    @Override
    public DateTimeFormatter formatter() {
        return dateTimeFormatter;
    }

    /** Formats in a user's time zone and locale, in one of the styles. */
    final class Formatter implements DateTimeFormatter {
        private final ApplicationUser user;
        private final boolean bound;
        private final DateTimeStyle style;

        /** @param bound whether {@code user} is the user; else the logged-in user at each call */
        Formatter(ApplicationUser user, boolean bound, DateTimeStyle style) {
            this.user = user;
            this.bound = bound;
            this.style = Objects.requireNonNull(style);
        }

        @Override
        public DateTimeFormatter forLoggedInUser() {
            return new Formatter(getLoggedInUser(), true, style);
        }

        @Override
        public DateTimeFormatter forUser(ApplicationUser user) {
            return new Formatter(user, true, style);
        }

        @Override
        public DateTimeFormatter withStyle(DateTimeStyle style) {
            return new Formatter(user, bound, style);
        }

        @Override
        public String format(Date date) {
            if (date == null) {
                return null;
            }
            ApplicationUser u = bound ? user : getLoggedInUser();
            Locale locale = locale(u);
            ZonedDateTime time = date.toInstant().atZone(getTimeZoneforUser(u).toZoneId());
            boolean today = time.toLocalDate().equals(LocalDate.now(time.getZone()));
            // The patterns below are fixed. Jira reads its date and time formats from its
            // look-and-feel settings, so output there can differ. The word "Today" is also written
            // in English whatever the locale, where Jira gives the translated text.
            switch (style) {
                case DATE:
                case DATE_PICKER:
                    return pattern("dd/MMM/yy", time, locale);
                case TIME:
                    return pattern("h:mm a", time, locale);
                case ISO_8601_DATE:
                    return pattern("yyyy-MM-dd", time, locale);
                case ISO_8601_DATE_TIME:
                    return pattern("yyyy-MM-dd'T'HH:mm:ssxxx", time, locale);
                case RSS_RFC822_DATE_TIME:
                    return java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.withLocale(Locale.ENGLISH).format(time);
                case RELATIVE_WITH_TIME_ONLY:
                    return pattern(today ? "h:mm a" : "dd/MMM/yy h:mm a", time, locale);
                case RELATIVE_WITHOUT_TIME:
                    return today ? "Today" : pattern("dd/MMM/yy", time, locale);
                case RELATIVE:
                case RELATIVE_ALWAYS_WITH_TIME:
                    return today ? "Today " + pattern("h:mm a", time, locale) : pattern("dd/MMM/yy h:mm a", time, locale);
                default:
                    return pattern("dd/MMM/yy h:mm a", time, locale);
            }
        }

        private String pattern(String pattern, ZonedDateTime time, Locale locale) {
            return java.time.format.DateTimeFormatter.ofPattern(pattern, locale).format(time);
        }
    }
}
