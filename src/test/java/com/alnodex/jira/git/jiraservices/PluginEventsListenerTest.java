/*
 * Starts the shared test host and waits up to a minute for the job scheduler to report a next
 * indexing time. It then records both scheduled times, the executor thread names and the reindex
 * web hook's secret. Finally it sends the start event again, calls onStart directly, and requires
 * the times and the secret to be unchanged afterwards.
 */
package com.alnodex.jira.git.jiraservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnodex.jira.git.ao.model.WebHookEntry;
import com.alnodex.jira.git.jiraservices.jobs.JobScheduler;
import com.alnodex.jira.git.services.BuildProperties;
import com.alnodex.jira.git.services.webhook.settings.WebHooksManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.events.PluginEnabledEvent;

import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import standin.TestHost;

/** The plug-in's start on the host: executors, jobs and web hooks come up, and only once. */
class PluginEventsListenerTest {

    @Test
    void hostsStartBringsUpExecutorsJobsAndWebHooksOnce() throws Exception {
        TestHost.get();
        JobScheduler jobs = component(JobScheduler.class);
        // Waits at most 600 rounds of 100 ms, about 60 seconds; while the time is null the jobs
        // are not scheduled yet.
        for (int i = 0; i < 600 && jobs.getNextIndexingTime() == null; i++) {
            Thread.sleep(100);
        }
        Date indexing = jobs.getNextIndexingTime();
        Date gc = jobs.getNextGcTime();
        assertNotNull(indexing);
        assertNotNull(gc);
        // The names of all live threads, so the presence of each executor's worker thread can be
        // checked.
        Set<String> threads = Thread.getAllStackTraces().keySet().stream().map(Thread::getName).collect(Collectors.toSet());
        assertTrue(threads.contains("alnodex-gitplugin-RevisionIndexerImpl:thread - 1"), threads.toString());
        assertTrue(threads.contains("alnodex-gitplugin-webhook:thread - 1"), threads.toString());
        String secret = component(WebHooksManager.class).getWebHook(WebHookEntry.Type.REINDEX).getSecret();
        // The secret made at start must be 32 characters long.
        assertEquals(32, secret.length());

        // the start events again: the plug-in does not start a second time
        String key = component(BuildProperties.class).getPluginKey();
        // An enabled event for this plug-in itself, as the host sends it when the plug-in starts.
        component(EventPublisher.class).publish(new PluginEnabledEvent(component(PluginAccessor.class).getPlugin(key)));
        component(PluginEventsListener.class).onStart();
        // Gives any asynchronous handling time to act; a second start would show up as changed
        // times or a new secret.
        Thread.sleep(1500);
        assertEquals(indexing, jobs.getNextIndexingTime());
        assertEquals(gc, jobs.getNextGcTime());
        assertEquals(secret, component(WebHooksManager.class).getWebHook(WebHookEntry.Type.REINDEX).getSecret());
    }

    private static <T> T component(Class<T> type) {
        return ComponentAccessor.getOSGiComponentInstanceOfType(type);
    }
}
