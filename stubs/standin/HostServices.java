/* Stand-in for the host (the issue-tracker server): creates the host services handed to the plug-in. */
package standin;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.webresource.WebResourceManager;

import javax.servlet.http.HttpServletRequest;
import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.List;
import com.atlassian.audit.api.AuditService;
import com.atlassian.audit.entity.AuditEvent;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;

/**
 * Every host service handed to the plug-in, created over one home folder: the host data
 * ({@link HostData}), the embedded databases under {@code <home>/database/} ({@code ao} for the
 * plug-in's ActiveObjects, {@code host} for the property sets), and the services grouped by
 * subject ({@link HostUsers}, {@link HostIssues}, {@link HostSmartCommits}, {@link HostRuntime},
 * {@link HostSystem}), each standing for the host interfaces it implements. Sets the system
 * property {@code jira.home} to the home folder.
 */
public class HostServices {

    private final HostData data;
    private final HostProperties properties;
    private final HostUsers users;
    private final HostRuntime runtime;
    private final HostSystem system;
    private final HostIssues issues;
    private final HostSmartCommits smartCommits;
    private final H2ActiveObjects activeObjects;
    private final Map<Class<?>, Object> services = new LinkedHashMap<>();
    private final HostSystem.Audit audit = new HostSystem.Audit();

    /** Creates every service; nothing runs yet. */
    public HostServices(File home, String baseUrl) {
        File folder = home.getAbsoluteFile();
        folder.mkdirs();
        System.setProperty("jira.home", folder.getPath());
        data = HostData.load(baseUrl);
        properties = new HostProperties(new File(folder, "database/host"));
        users = new HostUsers(data, properties);
        runtime = new HostRuntime();
        system = new HostSystem(folder, baseUrl, data, users);
        issues = new HostIssues(data, users, runtime);
        smartCommits = new HostSmartCommits(data, users, runtime);
        activeObjects = new H2ActiveObjects(new File(folder, "database/ao").getPath());

        services.put(ActiveObjects.class, activeObjects);
        for (Object service : new Object[] {runtime, issues, smartCommits, users, properties, system}) {
            for (Class<?> type : service.getClass().getInterfaces()) {
                if (!type.getName().startsWith("java.")) {
                    services.put(type, service);
                }
            }
        }
        services.put(WebResourceManager.class, system);
        services.put(WebResourceUrlProvider.class, system.resourceUrls);
        services.put(AuditService.class, audit);
        services.put(I18nHelper.class, users.i18n);
        services.put(DateTimeFormatter.class, users.dateTimeFormatter);
    }

    /** The audit records the plug-in has written, oldest first. */
    public List<AuditEvent> auditRecords() {
        return Collections.unmodifiableList(audit.records);
    }

    /** Each host interface the plug-in is handed, with its instance. */
    public Map<Class<?>, Object> services() {
        return Collections.unmodifiableMap(services);
    }

    /** @return the active user of that name and password, or null */
    public ApplicationUser authenticate(String username, String password) {
        return users.logIn(username, password);
    }

    /** Sets the logged-in user of this thread (null: anonymous). */
    public void setCurrentUser(ApplicationUser user) {
        users.setCurrentUser(user);
    }

    /** Sets the request this thread serves (null: none), for templates and request URLs. */
    public void setCurrentRequest(HttpServletRequest request) {
        system.setCurrentRequest(request);
    }

    public H2ActiveObjects activeObjects() {
        return activeObjects;
    }

    /** Renders a classpath Velocity template as the template renderer does. */
    public String render(String template, Map<String, Object> context) {
        return system.render(template, context);
    }

    /** Starts the scheduler. */
    public void start() {
        runtime.start();
    }

    /** Stops the scheduler and closes the databases. */
    public void stop() {
        runtime.stop();
        activeObjects.close();
        properties.close();
    }
}
