/* Stand-in for the host (home folder, URLs, settings, installed plug-ins, licences, web resources, avatars, mail queue, Velocity templates). */
package standin;

import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.config.FeatureManager;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.config.util.IndexPathManager;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.plugin.webresource.JiraWebResourceManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.util.velocity.VelocityRequestContext;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;
import com.atlassian.mail.Email;
import com.atlassian.mail.queue.MailQueue;
import com.atlassian.mail.queue.MailQueueItem;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.opensymphony.util.TextUtils;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.w3c.dom.Element;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import com.atlassian.audit.api.AuditService;
import com.atlassian.audit.entity.AuditEvent;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The host's environment: its home folder ({@code data/} for plug-in data, {@code caches/} for
 * indexes, {@code mail/} for the sent mails), its base URL and settings, the installed plug-ins
 * (this plug-in as its descriptor says, and the others of the host data), the licences (the
 * plug-in never has one), web resource URLs, avatars, the mail queue (each mail written as an
 * {@code .eml} file), and Velocity 1.7 templates from the classpath with the host's defaults in
 * their context: {@code i18n}, {@code baseurl}, {@code textutils} and, in a request, {@code req}.
 */
public class HostSystem implements JiraHome, IndexPathManager, BuildUtilsInfo, ApplicationProperties,
        com.atlassian.sal.api.ApplicationProperties, VelocityRequestContextFactory,
        JiraWebResourceManager, PluginAccessor, PluginLicenseManager, FeatureManager, AvatarService, MailQueue,
        SoyTemplateRenderer, TemplateRenderer {

    static final String DESCRIPTOR = "atlassian-plugin.xml";

    private final File home;
    private final String baseUrl;
    private final HostData data;
    private final HostUsers users;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Set<String> disabledPlugins = new CopyOnWriteArraySet<>();
    private final Map<String, String> properties = new HashMap<>();
    private final ThreadLocal<HttpServletRequest> request = new ThreadLocal<>();
    private final ThreadLocal<Set<String>> requiredResources = ThreadLocal.withInitial(LinkedHashSet::new);
    private final AtomicInteger mails = new AtomicInteger();
    private final VelocityEngine velocity = new VelocityEngine();

    public HostSystem(File home, String baseUrl, HostData data, HostUsers users) {
        this.home = home;
        this.baseUrl = baseUrl;
        this.data = data;
        this.users = users;
        properties.put(APKeys.JIRA_BASEURL, baseUrl);
        try (InputStream in = HostSystem.class.getClassLoader().getResourceAsStream(DESCRIPTOR)) {
            if (in != null) {
                Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
                Element info = (Element) root.getElementsByTagName("plugin-info").item(0);
                plugins.put(root.getAttribute("key"), new HostData.PluginImpl(root.getAttribute("key"),
                        info.getElementsByTagName("version").item(0).getTextContent().trim()));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the plug-in descriptor " + DESCRIPTOR, e);
        }
        data.plugins().forEach(plugin -> plugins.put(plugin.getKey(), plugin));
        velocity.setProperty("resource.loader", "class");
        velocity.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        velocity.setProperty("class.resource.loader.cache", "true");
        velocity.setProperty("input.encoding", "UTF-8");
        velocity.setProperty("output.encoding", "UTF-8");
        velocity.setProperty("velocimacro.library", "");
        velocity.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.CommonsLogLogChute");
        velocity.init();
    }

    // ---- home, version, settings

    @Override
    public String getHomePath() {
        return home.getAbsolutePath();
    }

    @Override
    public String getLocalHomePath() {
        return home.getAbsolutePath();
    }

    @Override
    public File getDataDirectory() {
        return new File(home, "data");
    }

    @Override
    public String getPluginIndexRootPath() {
        return new File(home, "caches/indexesV1/plugins").getAbsolutePath();
    }

    @Override
    public int[] getVersionNumbers() {
        return Arrays.stream(data.version().split("\\.")).mapToInt(Integer::parseInt).toArray();
    }

    /**
     * Only the base URL is stored, so any other key gives null here, whereas Jira answers each key
     * with its stored value or its default.
     */
    @Override
    public String getString(String key) {
        return properties.get(key);
    }

    @Override
    public boolean isEnabledForUser(ApplicationUser user, String featureKey) {
        HostData.UserImpl own = data.user(user);
        return data.features().contains(featureKey) || own != null && own.features.contains(featureKey);
    }

    // ---- URLs and web resources

    @Override
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * In a request, the base URL is the request's context path (the plug-in puts scheme, host and port
     * before it where it needs whole links); else the configured one.
     */
    @Override
    public VelocityRequestContext getJiraVelocityRequestContext() {
        HttpServletRequest req = request.get();
        String requestBaseUrl = req == null ? baseUrl : req.getContextPath();
        return new VelocityRequestContext() {
            @Override
            public String getBaseUrl() {
                return requestBaseUrl;
            }

            @Override
            public String getCanonicalBaseUrl() {
                return baseUrl;
            }
        };
    }

    /** Sets the thread's current request (null: none). */
    public void setCurrentRequest(HttpServletRequest req) {
        if (req == null) {
            request.remove();
            requiredResources.remove();
        } else {
            request.set(req);
        }
    }

    @Override
    public String getStaticPluginResource(String moduleKey, String resourceName, UrlMode urlMode) {
        return resourceUrls.getStaticPluginResourceUrl(moduleKey, resourceName, urlMode);
    }

    /** Web resource URLs: relative to the host's root unless absolute ones are asked for. */
    final WebResourceUrlProvider resourceUrls = new WebResourceUrlProvider() {
        @Override
        public String getBaseUrl() {
            return "";
        }

        @Override
        public String getStaticPluginResourceUrl(String moduleCompleteKey, String resourceName, UrlMode urlMode) {
            return (urlMode == UrlMode.ABSOLUTE ? baseUrl : "") + "/download/resources/" + moduleCompleteKey + "/" + resourceName;
        }
    };

    /** The audit service: keeps the records it is given, in order. */
    static final class Audit implements AuditService {
        final List<AuditEvent> records = new CopyOnWriteArrayList<>();

        @Override
        public void audit(AuditEvent event) {
            records.add(event);
        }
    }

    @Override
    public void requireResource(String moduleCompleteKey) {
        requiredResources.get().add(moduleCompleteKey);
    }

    /** The web resources required so far in this thread's request. */
    public Set<String> getRequiredResources() {
        return new LinkedHashSet<>(requiredResources.get());
    }

    @Override
    public URI getAvatarURL(ApplicationUser remoteUser, ApplicationUser avatarUser) {
        String email = avatarUser.getEmailAddress() == null ? "" : avatarUser.getEmailAddress().trim().toLowerCase(Locale.ROOT);
        return URI.create("https://secure.gravatar.com/avatar/" + DigestUtils.md5Hex(email) + "?d=mm&s=48");
    }

    // ---- plug-ins and licences

    @Override
    public Plugin getPlugin(String key) {
        return plugins.get(key);
    }

    @Override
    public boolean isPluginEnabled(String key) {
        return plugins.containsKey(key) && !disabledPlugins.contains(key);
    }

    /** Disables or enables an installed plug-in, as an administrator does in the plug-in manager. */
    public void setPluginEnabled(String key, boolean enabled) {
        if (enabled) {
            disabledPlugins.remove(key);
        } else {
            disabledPlugins.add(key);
        }
    }

    /** The host has no licence for the plug-in, and no way to give it one. */
    @Override
    public Option<PluginLicense> getLicense() {
        return Option.none();
    }

    // ---- mail

    /** Writes the mail to {@code <home>/mail/<time>-<n>.eml}. */
    @Override
    public void addItem(MailQueueItem item) {
        // Jira's mail queue holds an item until a scheduled job sends it over SMTP. Here the mail
        // is written to a file at once, on the caller's thread, and any item other than a single
        // mail is refused.
        if (!(item instanceof SingleMailQueueItem)) {
            throw new IllegalArgumentException("Cannot send " + item);
        }
        Email email = ((SingleMailQueueItem) item).getEmail();
        File folder = new File(home, "mail");
        folder.mkdirs();
        File file = new File(folder, new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date()) + "-" + mails.incrementAndGet() + ".eml");
        try (OutputStream out = new FileOutputStream(file)) {
            MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
            message.setFrom(new InternetAddress("noreply@" + URI.create(baseUrl).getHost()));
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(email.getTo()));
            if (email.getReplyTo() != null) {
                message.setReplyTo(InternetAddress.parse(email.getReplyTo()));
            }
            message.setSubject(email.getSubject(), "UTF-8");
            if (email.getMultipart() != null) {
                message.setContent(email.getMultipart());
            } else {
                String type = email.getMimeType() == null ? "text/plain" : email.getMimeType();
                message.setContent(email.getBody() == null ? "" : email.getBody(), type.contains("charset") ? type : type + "; charset=UTF-8");
            }
            message.setSentDate(new Date());
            message.saveChanges();
            message.writeTo(out);
        } catch (IOException | MessagingException e) {
            throw new IllegalStateException("Cannot write the mail " + file, e);
        }
    }

    // ---- templates

    @Override
    public void render(String templateName, Writer writer) throws IOException {
        render(templateName, new HashMap<>(), writer);
    }

    /** Renders a classpath template with the host's defaults under the caller's context. */
    @Override
    public void render(String templateName, Map<String, Object> context, Writer writer) throws IOException {
        Map<String, Object> values = new HashMap<>();
        values.put("i18n", users.getI18nHelper());
        values.put("baseurl", baseUrl);
        values.put("textutils", TextUtils.class);
        if (request.get() != null) {
            values.put("req", request.get());
        }
        values.putAll(context);
        velocity.mergeTemplate(templateName, "UTF-8", new VelocityContext(values), writer);
        writer.flush();
    }

    String render(String templateName, Map<String, Object> context) {
        StringWriter writer = new StringWriter();
        try {
            render(templateName, context, writer);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return writer.toString();
    }
}
