/*
 * Handles CONFIG_UPDATED events from other nodes. It takes the configuration flags out of the
 * event parameters and asks the settings resetter to reconfigure components with them. Any
 * failure, including a missing or wrongly typed parameter, is logged rather than thrown.
 */
package com.alnodex.jira.git.jiraservices.cluster.event;

import com.alnodex.jira.git.services.globalsettings.GlobalSettingsResetter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationChangedDispatcher implements Dispatcher {

  private final Logger log = LoggerFactory.getLogger(ConfigurationChangedDispatcher.class);

  private final GlobalSettingsResetter globalSettingsResetter;

  public ConfigurationChangedDispatcher(GlobalSettingsResetter globalSettingsResetter) {
    this.globalSettingsResetter = globalSettingsResetter;
  }

  @Override public void handleEvent(Event event) {
    try {
      log.debug("Starting CONFIGURATION_UPDATED event dispatcher");
      // The cast relies on Event's deserializer having rebuilt this parameter as
      // ConfigurationEventData; a missing value reaches the resetter as null.
      ConfigurationEventData configurationEventData = (ConfigurationEventData) event.getParams().get(Event.PARAM_CONFIGURATION_DATA);
      globalSettingsResetter.reconfigurePluginComponents(false, configurationEventData);
      log.debug("Finished CONFIGURATION_UPDATED event dispatcher");
    } catch (Throwable exc) {
      log.error("Error updating configuration:", exc);
    }
  }

  @Override public Event.Type getEventType() {
    return Event.Type.CONFIG_UPDATED;
  }
}
