/* Stand-in for the automation add-on (com.codebarrel.addons.automation): runs the plug-in's rule triggers on the events it publishes. */
package standin;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.PluginAccessor;
import com.codebarrel.automation.api.config.ComponentConfigBean;
import com.codebarrel.automation.api.config.ProjectAssociationBean;
import com.codebarrel.automation.api.config.RuleConfigBean;
import com.codebarrel.automation.api.thirdparty.EventTriggerRuleComponent;
import com.codebarrel.automation.api.thirdparty.audit.AuditItemAssociatedType;
import com.codebarrel.automation.api.thirdparty.audit.AuditLog;
import com.codebarrel.automation.api.thirdparty.context.ComponentInputs;
import com.codebarrel.automation.api.thirdparty.context.RuleContext;
import com.codebarrel.automation.api.thirdparty.context.result.ExecutionResult;
import com.codebarrel.automation.api.thirdparty.smartvalues.SmartValueContextProvider;
import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * The automation add-on as the plug-in meets it. At the start it creates the rule components that
 * the plug-in's descriptor declares ({@code <automation-rule-component key class/>}) as the host
 * creates modules, and listens to every event published on the host's event publisher while it
 * is enabled. A rule names the key of its trigger, the user it runs as, the ids of the projects
 * it is limited to (none: all), and the trigger's configuration, which the trigger checks
 * ({@code validateConfig}) when the rule is saved. An event is handled by the triggers that name
 * its class: each serialises it and tells the projects it concerns, and each rule of that trigger
 * in those projects runs in the publishing thread: {@code execute} with the serialised event,
 * then, when the rule goes on, the trigger's smart values over the inputs it returned. Each run
 * is recorded with its result, smart values and log.
 */
public class HostAutomation {

    public static final String KEY = "com.codebarrel.addons.automation";

    private final Host host;
    private final Map<String, EventTriggerRuleComponent> triggers = new LinkedHashMap<>();
    private final Map<String, Set<String>> handled = new HashMap<>();
    private final List<Rule> rules = new CopyOnWriteArrayList<>();
    private final List<Run> runs = new CopyOnWriteArrayList<>();

    HostAutomation(Host host) throws ClassNotFoundException {
        this.host = host;
        for (Element module : Host.children(host.descriptor, "automation-rule-component")) {
            EventTriggerRuleComponent trigger = (EventTriggerRuleComponent) host.create(Host.load(module.getAttribute("class")));
            triggers.put(module.getAttribute("key"), trigger);
            handled.put(module.getAttribute("key"), trigger.getHandledEventTypes());
        }
        ComponentAccessor.getComponent(EventPublisher.class).register(this);
    }

    /**
     * Saves a rule unless its trigger finds errors in the configuration.
     *
     * @param trigger the module key of the trigger
     * @param actor the name of the user the rule runs as
     * @param projectIds the ids of the projects of the rule; empty for all
     * @param config the trigger's configuration (JSON text)
     * @return the errors by field; empty when the rule was saved
     */
    public Map<String, String> addRule(String name, String trigger, String actor, List<String> projectIds, String config) {
        Rule rule = new Rule(name, trigger, actor, projectIds, config);
        Map<String, String> errors = triggers.get(trigger).validateConfig(rule.context(new Run(rule, null)), rule.component).getErrors();
        if (errors.isEmpty()) {
            rules.add(rule);
        }
        return errors;
    }

    /** Removes every rule and run. */
    public void clear() {
        rules.clear();
        runs.clear();
    }

    /** The rule runs so far, oldest first. */
    public List<Run> runs() {
        return Collections.unmodifiableList(runs);
    }

    @EventListener
    public void onEvent(Object event) {
        if (!ComponentAccessor.getComponent(PluginAccessor.class).isPluginEnabled(KEY)) {
            return;
        }
        for (Map.Entry<String, EventTriggerRuleComponent> trigger : triggers.entrySet()) {
            if (!handled.get(trigger.getKey()).contains(event.getClass().getName())) {
                continue;
            }
            String serialized = trigger.getValue().serializeEvent(event);
            if (serialized == null) {
                continue;
            }
            Set<String> projects = trigger.getValue().getProjectContext(event);
            for (Rule rule : rules) {
                if (rule.trigger.equals(trigger.getKey())
                        && (rule.projectIds.isEmpty() || !Collections.disjoint(rule.projectIds, projects))) {
                    run(rule, trigger.getValue(), event, serialized);
                }
            }
        }
    }

    private void run(Rule rule, EventTriggerRuleComponent trigger, Object event, String serialized) {
        Run run = new Run(rule, event);
        ApplicationUser before = ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
        host.services.setCurrentUser(ComponentAccessor.getComponent(UserManager.class).getUserByName(rule.actor));
        try {
            run.result = trigger.execute(rule.context(run), inputs(serialized, Collections.emptyMap()));
            SmartValueContextProvider provider = trigger.getSmartValueContextProvider().orElse(null);
            if (run.result.isContinueRule() && provider != null) {
                run.smartValues = provider.getSmartValues(new HashMap<>(), inputs(serialized, run.result.getAdditionalInputs()));
            }
        } finally {
            host.services.setCurrentUser(before);
        }
        runs.add(run);
    }

    private static ComponentInputs inputs(String serialized, Map<String, Object> inputs) {
        return new ComponentInputs() {
            @Override
            public String getSerializedEvent() {
                return serialized;
            }

            @Override
            public Map<String, Object> getInputs() {
                return inputs;
            }
        };
    }

    /** A saved rule. */
    public static final class Rule {
        public final String name;
        public final String trigger;
        public final String actor;
        public final List<String> projectIds;
        final RuleConfigBean config;
        final ComponentConfigBean component;

        Rule(String name, String trigger, String actor, List<String> projectIds, String config) {
            this.name = name;
            this.trigger = trigger;
            this.actor = actor;
            this.projectIds = List.copyOf(projectIds);
            this.config = new RuleConfigBean(name, new Date(),
                    projectIds.stream().map(ProjectAssociationBean::new).collect(Collectors.toList()));
            this.component = new ComponentConfigBean(config);
        }

        RuleContext context(Run run) {
            I18nHelper i18n = ComponentAccessor.getComponent(I18nHelper.class);
            return new RuleContext() {
                @Override
                public RuleConfigBean getRuleConfigBean() {
                    return config;
                }

                @Override
                public ComponentConfigBean getComponentConfigBean() {
                    return component;
                }

                @Override
                public AuditLog getAuditLog() {
                    return run;
                }

                @Override
                public I18nHelper getI18n() {
                    return i18n;
                }
            };
        }
    }

    /** One run of a rule on an event: what its trigger returned, and the run's log. */
    public static final class Run implements AuditLog {
        public final Rule rule;
        public final Object event;
        /** What execute returned. */
        public ExecutionResult result;
        /** The trigger's smart values; empty when the rule stopped. */
        public Map<String, Object> smartValues = Collections.emptyMap();
        /** Lines "ERROR key param", "MESSAGE key param" and "ISSUE id key", in order. */
        public final List<String> log = new CopyOnWriteArrayList<>();

        Run(Rule rule, Object event) {
            this.rule = rule;
            this.event = event;
        }

        /** The keys of the issues the rule goes on with. */
        public List<String> issueKeys() {
            List<String> keys = new ArrayList<>();
            for (Issue issue : result.getIssues()) {
                keys.add(issue.getKey());
            }
            return keys;
        }

        @Override
        public void addError(String key, String param) {
            log.add("ERROR " + key + " " + param);
        }

        @Override
        public void addMessage(String key, String param) {
            log.add("MESSAGE " + key + " " + param);
        }

        @Override
        public void addAssociatedItem(AuditItemAssociatedType type, String id, String name) {
            log.add(type + " " + id + " " + name);
        }
    }
}
