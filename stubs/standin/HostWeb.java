/* Stand-in for the host (the issue-tracker server): its web side, serving the plug-in's modules on localhost. */
package standin;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueTabPanel2;
import com.atlassian.jira.plugin.issuetabpanel.GetActionsRequest;
import com.atlassian.jira.plugin.issuetabpanel.IssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.atlassian.jira.plugin.issuetabpanel.ShowPanelRequest;
import com.atlassian.jira.plugin.projectpanel.ProjectTabPanel;
import com.atlassian.jira.plugin.projectpanel.ProjectTabPanelModuleDescriptor;
import com.atlassian.jira.plugin.webfragment.SimpleLinkFactory;
import com.atlassian.jira.plugin.webfragment.descriptors.SimpleLinkFactoryModuleDescriptor;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.plugin.webfragment.model.SimpleLink;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.browse.BrowseContext;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.web.Condition;
import com.atlassian.plugin.web.ContextProvider;
import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.atlassian.plugins.rest.common.multipart.MultipartFormParam;
import com.atlassian.streams.api.ActivityRequest;
import com.atlassian.streams.api.Html;
import com.atlassian.streams.api.StreamsEntry;
import com.atlassian.streams.api.StreamsFeed;
import com.atlassian.streams.api.StreamsFilterType;
import com.atlassian.streams.api.common.Option;
import com.atlassian.streams.api.common.Pair;
import com.atlassian.streams.spi.StreamsActivityProvider;
import com.atlassian.streams.spi.StreamsFilterOptionProvider;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ComponentScope;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProvider;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProviderFactory;
import com.sun.jersey.core.spi.component.ioc.IoCManagedComponentProvider;
import com.sun.jersey.spi.container.WebApplication;
import com.sun.jersey.spi.container.servlet.ServletContainer;
import com.sun.jersey.spi.inject.Injectable;
import com.sun.jersey.spi.inject.InjectableProvider;
import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.jaxrs.JacksonJaxbJsonProvider;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.w3c.dom.Element;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;
import javax.ws.rs.Path;
import javax.ws.rs.ext.Provider;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The host's web side: the plug-in's REST modules (Jersey 1, Jackson 1.9 JSON), web actions at
 * {@code /secure/<alias>[!command].jspa}, the issue page {@code /browse/<KEY>} with the issue tab
 * panels and web panels, the project page {@code /projects/<KEY>}, the user profile page, the activity
 * stream {@code /activity?key=<KEY>}, and the
 * plug-in's servlet and servlet filters. Users log in with HTTP Basic authentication.
 */
class HostWeb {

    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

    private final Host host;
    private final Server server = new Server();
    private final Map<String, Element> actions = new HashMap<>();

    HostWeb(Host host) {
        this.host = host;
    }

    void start(int port) throws Exception {
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        context.addFilter(new FilterHolder(new LoginFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));

        // The location attribute of a servlet filter is not read. Every filter runs after the
        // login filter added above, ordered by weight alone. Jira first places a filter by its
        // location, such as before or after login, and orders by weight only within that location.
        List<Element> filters = Host.children(host.descriptor, "servlet-filter");
        filters.sort(Comparator.comparing(f -> Integer.parseInt(f.getAttribute("weight"))));
        for (Element filter : filters) {
            FilterHolder holder = new FilterHolder((Filter) host.create(Host.load(filter.getAttribute("class"))));
            EnumSet<DispatcherType> on = EnumSet.noneOf(DispatcherType.class);
            Host.children(filter, "dispatcher").forEach(d -> on.add(DispatcherType.valueOf(d.getTextContent().trim())));
            for (Element pattern : Host.children(filter, "url-pattern")) {
                context.addFilter(holder, pattern.getTextContent().trim(), on.isEmpty() ? EnumSet.of(DispatcherType.REQUEST) : on);
            }
        }
        for (Element servlet : Host.children(host.descriptor, "servlet")) {
            ServletHolder holder = new ServletHolder((HttpServlet) host.create(Host.load(servlet.getAttribute("class"))));
            for (Element pattern : Host.children(servlet, "url-pattern")) {
                context.addServlet(holder, "/plugins/servlet" + pattern.getTextContent().trim());
            }
        }
        // The REST resources here are reachable anonymously: the anonymous-access marking on
        // resources is not checked. Jira's REST framework answers 401 to an anonymous call of a
        // resource that lacks that marking.
        for (Element rest : Host.children(host.descriptor, "rest")) {
            ServletHolder holder = new ServletHolder(new RestContainer(restConfig(rest)));
            holder.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
            context.addServlet(holder, "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version") + "/*");
        }
        for (Element webwork : Host.children(host.descriptor, "webwork1")) {
            for (Element action : Host.children(Host.children(webwork, "actions").get(0), "action")) {
                actions.put(action.getAttribute("alias"), action);
            }
        }
        ServletHolder pages = new ServletHolder(new Pages());
        pages.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
        context.addServlet(pages, "/secure/*");
        context.addServlet(pages, "/browse/*");
        context.addServlet(pages, "/projects/*");
        context.addServlet(pages, "/");
        server.setHandler(context);
        server.start();
    }

    int getPort() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    void join() throws InterruptedException {
        server.join();
    }

    void stop() throws Exception {
        server.stop();
    }

    /** The resource and provider classes of the packages a REST module names, with JSON and multipart support. */
    private ResourceConfig restConfig(Element rest) throws Exception {
        Set<Class<?>> classes = new HashSet<>();
        PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
        for (Element pkg : Host.children(rest, "package")) {
            String name = pkg.getTextContent().trim();
            for (Resource resource : resolver.getResources("classpath*:" + name.replace('.', '/') + "/*.class")) {
                String file = resource.getFilename();
                if (file != null && !file.contains("$")) {
                    Class<?> type = Host.load(name + "." + file.substring(0, file.length() - ".class".length()));
                    if (type.isAnnotationPresent(Path.class) || type.isAnnotationPresent(Provider.class)) {
                        classes.add(type);
                    }
                }
            }
        }
        DefaultResourceConfig config = new DefaultResourceConfig(classes);
        config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
        config.getSingletons().add(new JacksonJaxbJsonProvider());
        config.getSingletons().add(new MultipartParts());
        return config;
    }

    /** Jersey's servlet, its resources and providers created through the host's component factory. */
    private class RestContainer extends ServletContainer {
        RestContainer(ResourceConfig config) {
            super(config);
        }

        @Override
        protected void initiate(ResourceConfig config, WebApplication application) {
            application.initiate(config, new IoCComponentProviderFactory() {
                @Override
                public IoCComponentProvider getComponentProvider(Class<?> type) {
                    return getComponentProvider(null, type);
                }

                @Override
                public IoCComponentProvider getComponentProvider(ComponentContext context, Class<?> type) {
                    if (!type.getName().startsWith("com.alnodex.")) {
                        return null;
                    }
                    // One instance of each resource and provider, as the host keeps them.
                    return new IoCManagedComponentProvider() {
                        private Object instance;

                        @Override
                        public ComponentScope getScope() {
                            return ComponentScope.Singleton;
                        }

                        @Override
                        public synchronized Object getInstance() {
                            if (instance == null) {
                                instance = host.create(type);
                            }
                            return instance;
                        }

                        @Override
                        public Object getInjectableInstance(Object o) {
                            return o;
                        }
                    };
                }
            });
        }
    }

    /** Hands the parts of a multipart request to the parameters marked {@link MultipartFormParam}. */
    @Provider
    static class MultipartParts implements InjectableProvider<MultipartFormParam, Type> {
        @Override
        public ComponentScope getScope() {
            return ComponentScope.PerRequest;
        }

        @Override
        public Injectable<Object> getInjectable(ComponentContext context, MultipartFormParam param, Type type) {
            boolean many = type instanceof ParameterizedType;
            return () -> {
                List<FilePart> parts = new ArrayList<>();
                try {
                    for (Part part : REQUEST.get().getParts()) {
                        if (part.getName().equals(param.value())) {
                            parts.add(new FilePart() {
                                @Override
                                public String getValue() {
                                    try (InputStream in = part.getInputStream()) {
                                        return IOUtils.toString(in, StandardCharsets.UTF_8);
                                    } catch (IOException e) {
                                        throw new IllegalStateException(e);
                                    }
                                }

                                @Override
                                public InputStream getInputStream() throws IOException {
                                    return part.getInputStream();
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    throw new IllegalStateException("Not a multipart request", e);
                }
                return many ? parts : parts.isEmpty() ? null : parts.get(0);
            };
        }
    }

    /** HTTP Basic login against the host's users; the logged-in user and request are kept for this thread. */
    private class LoginFilter implements Filter {
        @Override
        public void init(FilterConfig config) {
        }

        @Override
        public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, javax.servlet.ServletException {
            HttpServletRequest request = (HttpServletRequest) req;
            HttpServletResponse response = (HttpServletResponse) res;
            ApplicationUser user = null;
            String header = request.getHeader("Authorization");
            // The login is taken afresh from the Authorization header of each request and ends
            // with it. Jira also keeps a logged-in user in the HTTP session, so a browser stays
            // logged in there without sending credentials each time.
            if (header != null && header.startsWith("Basic ")) {
                String[] login = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
                user = host.services.authenticate(login[0], login.length > 1 ? login[1] : "");
                if (user == null && !request.getRequestURI().startsWith("/plugins/servlet/") && !request.getRequestURI().startsWith("/git/")) {
                    response.setHeader("WWW-Authenticate", "Basic realm=\"host\"");
                    response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                    return;
                }
            }
            host.services.setCurrentUser(user);
            host.services.setCurrentRequest(request);
            REQUEST.set(request);
            webwork.action.ServletActionContext.setRequest(request);
            webwork.action.ServletActionContext.setResponse(response);
            try {
                chain.doFilter(req, res);
            } finally {
                host.services.setCurrentUser(null);
                host.services.setCurrentRequest(null);
                REQUEST.remove();
                webwork.action.ServletActionContext.setRequest(null);
                webwork.action.ServletActionContext.setResponse(null);
            }
        }

        @Override
        public void destroy() {
        }
    }

    /** The host's pages: web actions, the issue, project and profile pages. */
    private class Pages extends HttpServlet {
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String path = request.getRequestURI();
            response.setContentType("text/html;charset=UTF-8");
            try {
                String body;
                if (path.startsWith("/browse/")) {
                    body = issuePage(path.substring("/browse/".length()));
                } else if (path.startsWith("/projects/")) {
                    body = projectPage(path.substring("/projects/".length()));
                } else if (path.equals("/activity")) {
                    body = activityPage(request.getParameter("key"));
                } else if (path.equals("/secure/ViewProfile.jspa")) {
                    body = profilePage(request.getParameter("name"));
                } else if (path.startsWith("/secure/") && path.endsWith(".jspa")) {
                    body = action(path.substring("/secure/".length(), path.length() - ".jspa".length()), request, response);
                } else {
                    body = path.equals("/") ? "" : null;
                }
                if (body == null) {
                    if (!response.isCommitted()) {
                        response.sendError(HttpServletResponse.SC_NOT_FOUND);
                    }
                    return;
                }
                response.getWriter().write(page(request, body));
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
    }

    /** Runs a web action the way the host does; null when the alias is unknown or after a redirect. */
    private String action(String name, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String alias = name.contains("!") ? name.substring(0, name.indexOf('!')) : name;
        String command = name.contains("!") ? name.substring(name.indexOf('!') + 1) : null;
        // The roles-required attribute of an action definition is not read, so an anonymous caller
        // can run any action here. Jira checks that role before running the action.
        Element definition = actions.get(alias);
        if (definition == null) {
            return null;
        }
        JiraWebActionSupport action = (JiraWebActionSupport) host.create(Host.load(definition.getAttribute("name")));
        BeanWrapperImpl setters = new BeanWrapperImpl(action);
        Map<String, String[]> params = new LinkedHashMap<>(request.getParameterMap());
        Map<String, File> files = new HashMap<>();
        if (request.getContentType() != null && request.getContentType().startsWith("multipart/form-data")) {
            for (Part part : request.getParts()) {
                if (part.getSubmittedFileName() != null) {
                    File file = File.createTempFile("upload", ".tmp");
                    file.deleteOnExit();
                    Files.copy(part.getInputStream(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    files.put(part.getName(), file);
                } else {
                    params.put(part.getName(), new String[]{IOUtils.toString(part.getInputStream(), StandardCharsets.UTF_8)});
                }
            }
            webwork.action.ServletActionContext.setRequest(new webwork.multipart.MultiPartRequestWrapper(request, files));
        }
        for (Map.Entry<String, String[]> param : params.entrySet()) {
            try {
                if (setters.isWritableProperty(param.getKey())) {
                    String[] values = param.getValue();
                    setters.setPropertyValue(param.getKey(), values.length == 1 ? values[0] : values);
                }
            } catch (RuntimeException e) {
                action.addError(param.getKey(), "Wrong value: " + String.join(",", param.getValue()));
            }
        }
        String result;
        if (command == null) {
            result = action.execute();
        } else {
            Method method = action.getClass().getMethod("do" + Character.toUpperCase(command.charAt(0)) + command.substring(1));
            result = (String) method.invoke(action);
        }
        if (action.getRedirectUrl() != null) {
            String url = action.getRedirectUrl();
            response.sendRedirect(url.startsWith("/") || url.contains("://") ? url : "/secure/" + url);
        }
        if (response.isCommitted()) {
            return null;
        }
        for (Element view : Host.children(definition, "view")) {
            if (view.getAttribute("name").equals(result)) {
                Map<String, Object> context = new HashMap<>();
                context.put("action", action);
                return host.services.render(view.getTextContent().trim().replaceFirst("^/", ""), context);
            }
        }
        return "<p>" + result + "</p>";
    }

    /** The issue with its tab panels and the web panels of the issue page. */
    private String issuePage(String key) throws Exception {
        Project project = component(ProjectManager.class).getProjectObjByKeyIgnoreCase(key);
        if (project != null) {
            return projectPage(key);
        }
        ApplicationUser user = component(JiraAuthenticationContext.class).getLoggedInUser();
        Issue issue = component(IssueService.class).getIssue(user, key).getIssue();
        if (issue == null) {
            return null;
        }
        StringBuilder html = new StringBuilder("<h1>" + esc(issue.getKey()) + " " + esc(issue.getSummary()) + "</h1>\n");
        html.append("<p>Status: ").append(esc(issue.getStatus() == null ? "" : issue.getStatus().getName())).append("</p>\n");
        Map<String, Object> context = webContext(user, issue.getProjectObject());
        context.put("issue", issue);
        html.append(webPanels("atl.jira.view.issue.right.context", context));
        for (Element module : Host.children(host.descriptor, "issue-tabpanel")) {
            AbstractIssueTabPanel2 panel = (AbstractIssueTabPanel2) host.create(Host.load(module.getAttribute("class")));
            panel.init(new Views(module));
            ShowPanelRequest show = new ShowPanelRequest() {
                @Override
                public Issue issue() {
                    return issue;
                }

                @Override
                public ApplicationUser remoteUser() {
                    return user;
                }
            };
            if (!panel.showPanel(show).isShow()) {
                continue;
            }
            html.append("<h2>").append(esc(label(module))).append("</h2>\n<div class=\"tab\" id=\"").append(module.getAttribute("key")).append("\">\n");
            for (IssueAction entry : panel.getActions(new GetActionsRequest() {
                @Override
                public Issue issue() {
                    return issue;
                }

                @Override
                public ApplicationUser remoteUser() {
                    return user;
                }

                @Override
                public ApplicationUser loggedInUser() {
                    return user;
                }
            }).actions()) {
                html.append(entry.getHtml()).append('\n');
            }
            html.append("</div>\n");
        }
        return html.toString();
    }

    /** The project with its tab panels and the web panels of the project page. */
    private String projectPage(String key) throws Exception {
        Project project = component(ProjectManager.class).getProjectObjByKeyIgnoreCase(key);
        ApplicationUser user = component(JiraAuthenticationContext.class).getLoggedInUser();
        if (project == null) {
            return null;
        }
        StringBuilder html = new StringBuilder("<h1>" + esc(project.getKey()) + " " + esc(project.getName()) + "</h1>\n");
        BrowseContext browse = new BrowseContext() {
            @Override
            public Project getProject() {
                return project;
            }

            @Override
            public ApplicationUser getUser() {
                return user;
            }
        };
        for (Element module : Host.children(host.descriptor, "project-tabpanel")) {
            ProjectTabPanel panel = (ProjectTabPanel) host.create(Host.load(module.getAttribute("class")));
            host.beans.autowireBeanProperties(panel, org.springframework.beans.factory.config.AutowireCapableBeanFactory.AUTOWIRE_BY_TYPE, false);
            panel.init(new Views(module));
            if (panel.showPanel(browse)) {
                html.append("<h2>").append(esc(label(module))).append("</h2>\n").append(panel.getHtml(browse));
            }
        }
        html.append(webPanels("atl.project.view", webContext(user, project)));
        return html.toString();
    }

    private String profilePage(String name) throws Exception {
        ApplicationUser user = component(UserManager.class).getUserByName(name);
        if (user == null) {
            return null;
        }
        Map<String, Object> context = webContext(user, null);
        context.put("profileUser", user);
        return "<h1>" + esc(user.getDisplayName()) + "</h1>\n" + webPanels("webpanels.user.profile.summary.custom", context);
    }

    /**
     * The activity stream of a project (all readable projects without a key): for each activity stream
     * provider, the kinds of activity its filter offers and the entries of its feed, each rendered by
     * its renderer.
     */
    private String activityPage(String key) throws Exception {
        Multimap<String, Pair<StreamsFilterType.Operator, Iterable<String>>> standard = key == null ? ImmutableMultimap.of()
                : ImmutableMultimap.of("key", Pair.pair(StreamsFilterType.Operator.IS, Collections.singletonList(key)));
        ActivityRequest request = new ActivityRequest() {
            @Override
            public int getMaxResults() {
                return 10;
            }

            @Override
            public Multimap<String, Pair<StreamsFilterType.Operator, Iterable<String>>> getStandardFilters() {
                return standard;
            }

            @Override
            public Multimap<String, Pair<StreamsFilterType.Operator, Iterable<String>>> getProviderFilters() {
                return ImmutableMultimap.of();
            }
        };
        StringBuilder html = new StringBuilder("<h1>Activity stream</h1>\n");
        for (Element module : Host.children(host.descriptor, "activity-streams-provider")) {
            StreamsFeed feed = ((StreamsActivityProvider) host.create(Host.load(module.getAttribute("class")))).getActivityFeed(request).call();
            html.append("<h2>").append(esc(feed.getTitle())).append("</h2>\n");
            for (Element options : Host.children(module, "filter-option-provider")) {
                for (StreamsFilterOptionProvider.ActivityOption option
                        : ((StreamsFilterOptionProvider) host.create(Host.load(options.getAttribute("class")))).getActivities()) {
                    html.append("<p class=\"activity\">").append(esc(option.getKey())).append(": ").append(esc(option.getDisplayName())).append("</p>\n");
                }
            }
            for (StreamsEntry entry : feed.getEntries()) {
                Option<Html> summary = entry.getRenderer().renderSummaryAsHtml(entry);
                html.append("<div class=\"entry\">\n<p>").append(entry.getRenderer().renderTitleAsHtml(entry)).append("</p>\n")
                        .append(summary.isDefined() ? summary.get() : "").append("\n</div>\n");
            }
        }
        return html.toString();
    }

    private Map<String, Object> webContext(ApplicationUser user, Project project) {
        Map<String, Object> context = new HashMap<>();
        context.put("user", user);
        context.put("project", project);
        context.put("request", REQUEST.get());
        context.put("helper", new JiraHelper(context));
        return context;
    }

    /** The web panels of a location whose conditions pass, each rendered with its context provider's map. */
    private String webPanels(String location, Map<String, Object> context) throws Exception {
        StringBuilder html = new StringBuilder();
        for (Element module : Host.children(host.descriptor, "web-panel")) {
            if (!module.getAttribute("location").equals(location) || !conditionsPass(module, context)) {
                continue;
            }
            Map<String, Object> params = new HashMap<>(context);
            for (Element provider : Host.children(module, "context-provider")) {
                ContextProvider contextProvider = (ContextProvider) host.create(Host.load(provider.getAttribute("class")));
                contextProvider.init(params(provider));
                params.putAll(contextProvider.getContextMap(context));
            }
            html.append("<div class=\"web-panel\" id=\"").append(module.getAttribute("key")).append("\">\n")
                    .append(new Views(module).getHtml("view", params)).append("</div>\n");
        }
        return html.toString();
    }

    private boolean conditionsPass(Element module, Map<String, Object> context) throws Exception {
        for (Element element : Host.children(module, "condition")) {
            Condition condition = (Condition) host.create(Host.load(element.getAttribute("class")));
            condition.init(params(element));
            if (!condition.shouldDisplay(context)) {
                return false;
            }
        }
        return true;
    }

    private static Map<String, String> params(Element element) {
        Map<String, String> params = new HashMap<>();
        Host.children(element, "param").forEach(p -> params.put(p.getAttribute("name"), p.getTextContent().trim()));
        return params;
    }

    /** A page: the menu of the top navigation (web items and link factories whose conditions pass), then the body. */
    private String page(HttpServletRequest request, String body) throws Exception {
        ApplicationUser user = component(JiraAuthenticationContext.class).getLoggedInUser();
        Map<String, Object> context = webContext(user, null);
        StringBuilder menu = new StringBuilder();
        for (Element item : Host.children(host.descriptor, "web-item")) {
            if (item.getAttribute("section").startsWith("git-top-menu") && conditionsPass(item, context)) {
                String link = Host.children(item, "link").get(0).getTextContent().trim();
                menu.append("<li><a href=\"").append(esc(link)).append("\">").append(esc(label(item))).append("</a></li>\n");
            }
        }
        for (Element factory : Host.children(host.descriptor, "web-item-provider")) {
            if (conditionsPass(factory, context)) {
                SimpleLinkFactory links = (SimpleLinkFactory) host.create(Host.load(factory.getAttribute("class")));
                links.init(new SimpleLinkFactoryModuleDescriptor() { });
                for (SimpleLink link : links.getLinks(user, context)) {
                    menu.append("<li><a href=\"").append(esc(link.getUrl())).append("\">").append(esc(link.getLabel())).append("</a></li>\n");
                }
            }
        }
        return "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>Host</title></head><body>\n<p>"
                + (user == null ? "Anonymous" : "Logged in as " + esc(user.getName())) + "</p>\n<ul class=\"menu\">\n" + menu
                + "</ul>\n" + body + "\n</body></html>\n";
    }

    private String label(Element module) {
        List<Element> label = Host.children(module, "label");
        String key = label.isEmpty() ? null : label.get(0).getAttribute("key");
        return key == null ? module.getAttribute("name") : component(JiraAuthenticationContext.class).getI18nHelper().getText(key);
    }

    /** The velocity views of a module, by name, as the tab panel descriptors render them. */
    private class Views implements IssueTabPanelModuleDescriptor, ProjectTabPanelModuleDescriptor {
        private final Map<String, String> views;

        Views(Element module) {
            views = Host.children(module, "resource").stream()
                    .filter(r -> r.getAttribute("type").equals("velocity"))
                    .collect(Collectors.toMap(r -> r.getAttribute("name"), r -> r.getAttribute("location")));
        }

        @Override
        @SuppressWarnings("unchecked")
        public String getHtml(String viewName, Map<String, ?> params) {
            String location = views.get(viewName);
            if (location == null) {
                throw new IllegalArgumentException("No view " + viewName);
            }
            return host.services.render(location, new HashMap<>((Map<String, Object>) params));
        }

        @Override
        public I18nHelper getI18nBean() {
            return component(JiraAuthenticationContext.class).getI18nHelper();
        }
    }

    /** The views of the plug-in's issue tab panel of that key. */
    Views issueTabPanelViews(String key) {
        return Host.children(host.descriptor, "issue-tabpanel").stream().filter(m -> m.getAttribute("key").equals(key))
                .findFirst().map(Views::new).orElseThrow(() -> new IllegalArgumentException("No issue tab panel " + key));
    }

    private static <T> T component(Class<T> type) {
        return ComponentAccessor.getComponent(type);
    }

    private static String esc(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
