/* Stand-in for the host API (automation add-on, event trigger): only what the plug-in calls. */
package com.codebarrel.automation.api.thirdparty;

import com.codebarrel.automation.api.config.ComponentConfigBean;
import com.codebarrel.automation.api.thirdparty.context.ComponentInputs;
import com.codebarrel.automation.api.thirdparty.context.ErrorCollection;
import com.codebarrel.automation.api.thirdparty.context.RuleContext;
import com.codebarrel.automation.api.thirdparty.context.result.ExecutionResult;
import com.codebarrel.automation.api.thirdparty.smartvalues.SmartValueContextProvider;

import java.util.Optional;
import java.util.Set;

/**
 * A rule trigger fired by published events: the add-on serialises a handled event, then runs
 * the trigger of each rule in the event's projects with that text as input.
 */
public interface EventTriggerRuleComponent {
    /** @return the class names of the events this trigger handles */
    Set<String> getHandledEventTypes();

    /** @return the ids of the projects an event concerns */
    Set<String> getProjectContext(Object event);

    /** @return the event as text, or null if it is not handled */
    String serializeEvent(Object event);

    ErrorCollection validateConfig(RuleContext context, ComponentConfigBean config);

    ExecutionResult execute(RuleContext context, ComponentInputs inputs);

    Optional<SmartValueContextProvider> getSmartValueContextProvider();
}
