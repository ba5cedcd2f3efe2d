/* Stand-in for the host (the issue-tracker server): the example program that loads the plug-in and serves it. */
package standin;

import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.opensymphony.module.propertyset.PropertySet;
import com.atlassian.jira.propertyset.JiraPropertySetFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Does what the host does with the plug-in and no more: reads its descriptor, creates its
 * components by constructor injection, runs its database upgrades and upgrade tasks, publishes the
 * start events, and serves its modules over HTTP on localhost ({@link HostWeb}).
 * <p>
 * Settings (system properties): {@code host.port} (default 8090) and {@code host.home}, the folder
 * of the clones, indexes, database and mails (default {@code target/host-home}).
 */
public class Host {

    static final String DESCRIPTOR = "atlassian-plugin.xml";

    final HostServices services;
    final Element descriptor;
    final DefaultListableBeanFactory beans = new DefaultListableBeanFactory();
    private final List<Object> started = new ArrayList<>();
    private HostWeb web;

    public Host(File home, String baseUrl) throws Exception {
        services = new HostServices(home, baseUrl);
        try (InputStream in = Host.class.getClassLoader().getResourceAsStream(DESCRIPTOR)) {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            descriptor = doc.getDocumentElement();
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("host.port", 8090);
        File home = new File(System.getProperty("host.home", "target/host-home")).getAbsoluteFile();
        Host host = new Host(home, "http://localhost:" + port);
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop, "host-stop"));
        host.start(port);
        System.out.println("Host started on http://localhost:" + port + " with home " + home);
        host.web.join();
    }

    /** Loads the plug-in, then serves it on the port (0 picks a free one). */
    public void start(int port) throws Exception {
        Map<Object, Boolean> seen = new IdentityHashMap<>();
        int n = 0;
        for (Map.Entry<Class<?>, Object> service : services.services().entrySet()) {
            register(service.getKey(), service.getValue());
            if (seen.put(service.getValue(), Boolean.TRUE) == null) {
                beans.registerSingleton("host-service-" + n++, service.getValue());
            }
        }
        for (Element component : children(descriptor, "component")) {
            RootBeanDefinition definition = new RootBeanDefinition(load(component.getAttribute("class")));
            definition.setAutowireMode(AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR);
            beans.registerBeanDefinition(component.getAttribute("key"), definition);
        }
        beans.preInstantiateSingletons();
        for (Element component : children(descriptor, "component")) {
            Object bean = beans.getBean(component.getAttribute("key"));
            register(bean.getClass(), bean);
            for (Element type : children(component, "interface")) {
                register(load(type.getTextContent().trim()), bean);
            }
        }
        register(HostAutomation.class, new HostAutomation(this));

        Element ao = children(descriptor, "ao").get(0);
        List<Class<?>> entities = new ArrayList<>();
        List<ActiveObjectsUpgradeTask> upgradeTasks = new ArrayList<>();
        for (Element entity : children(ao, "entity")) {
            entities.add(load(entity.getTextContent().trim()));
        }
        for (Element task : children(ao, "upgradeTask")) {
            upgradeTasks.add((ActiveObjectsUpgradeTask) create(load(task.getTextContent().trim())));
        }
        services.activeObjects().initialize(entities, upgradeTasks);

        web = new HostWeb(this);
        web.start(port);

        String pluginKey = descriptor.getAttribute("key");
        ComponentAccessor.getComponent(EventPublisher.class)
                .publish(new PluginEnabledEvent(ComponentAccessor.getComponent(PluginAccessor.class).getPlugin(pluginKey)));
        for (String name : beans.getBeanNamesForType(LifecycleAware.class)) {
            ((LifecycleAware) beans.getBean(name)).onStart();
        }
        services.start();
        Thread upgrades = new Thread(this::runUpgradeTasks, "host-upgrade-tasks");
        upgrades.setDaemon(true);
        upgrades.start();
    }

    /** The port the host serves on. */
    public int getPort() {
        return web.getPort();
    }

    /** Destroy callbacks, executors and the server go down; then the host services. */
    public synchronized void stop() {
        if (web == null) {
            return;
        }
        try {
            web.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        web = null;
        beans.destroySingletons();
        services.stop();
    }

    /**
     * Runs each SAL upgrade task whose build number is above the one stored for the plug-in, once the
     * plug-in has started; a task that fails (e.g. while the plug-in is still loading) is tried again
     * every second for a minute, then on the next start.
     */
    private void runUpgradeTasks() {
        PropertySet done = ComponentAccessor.getComponent(JiraPropertySetFactory.class).buildCachingDefaultPropertySet("standin.upgrades");
        for (String name : beans.getBeanNamesForType(PluginUpgradeTask.class)) {
            PluginUpgradeTask task = (PluginUpgradeTask) beans.getBean(name);
            String key = task.getPluginKey() + ".build";
            for (int attempt = 1; task.getBuildNumber() > done.getInt(key); attempt++) {
                try {
                    task.doUpgrade();
                    done.setInt(key, task.getBuildNumber());
                } catch (Exception e) {
                    if (attempt == 60) {
                        System.err.println("Upgrade task failed: " + task.getShortDescription() + ": " + e);
                        break;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException stop) {
                        return;
                    }
                }
            }
        }
    }

    /** A new instance of a module class, its constructor arguments taken from the components and host services. */
    public Object create(Class<?> type) {
        return beans.autowire(type, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
    }

    /** The descriptor the host hands to the plug-in's issue tab panel of that key: it renders the panel's views. */
    public IssueTabPanelModuleDescriptor issueTabPanelDescriptor(String key) {
        return web.issueTabPanelViews(key);
    }

    @SuppressWarnings("unchecked")
    private static <T> void register(Class<T> type, Object instance) {
        ComponentAccessor.register(type, (T) instance);
    }

    static Class<?> load(String name) throws ClassNotFoundException {
        return Class.forName(name, true, Host.class.getClassLoader());
    }

    static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element && ((Element) nodes.item(i)).getTagName().equals(name)) {
                result.add((Element) nodes.item(i));
            }
        }
        return result;
    }
}
