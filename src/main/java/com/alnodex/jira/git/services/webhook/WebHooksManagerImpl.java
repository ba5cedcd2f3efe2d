/*
 * Reads and stores webhook settings through a DAO, wrapping each entry in a WebHook whose base URL
 * is the Jira URL plus a per-type path from webhooks.properties. installWebHooksIfNeed works under
 * a cluster-wide lock and enables every type that has no stored entry, each with a fresh random
 * secret. The path map is loaded lazily once and then shared.
 */
package com.alnodex.jira.git.services.webhook;

import com.atlassian.beehive.ClusterLock;
import com.alnodex.jira.git.ao.dao.WebHookDao;
import com.alnodex.jira.git.ao.model.WebHookEntry;
import com.alnodex.jira.git.jiraservices.cluster.ClusterLockManager;
import com.alnodex.jira.git.utils.UrlManager;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.RandomStringUtils;

public class WebHooksManagerImpl implements WebHooksManager {
    public static final int DEFAULT_WEBHOOK_SLEEPING_TIME_IN_MINUTES = 0;

    private final WebHookDao dao;
    private final UrlManager urlManager;
    private final ClusterLock lock;
    /**
     * Volatile so that a map filled in by one thread is seen by the others; it stays null until
     * the first successful load.
     */
    private volatile Map<WebHookEntry.Type, String> urls;

    public WebHooksManagerImpl(final WebHookDao dao, final UrlManager urlManager, final ClusterLockManager lockManager) {
        this.dao = dao;
        this.urlManager = urlManager;
        // The lock is named after the class, so every instance on every node shares one lock.
        this.lock = lockManager.getLock(WebHooksManagerImpl.class.getName() + ".lock");
    }

    @Override
    public WebHook getWebHook(final WebHookEntry.Type type) {
        final WebHookEntry entry = dao.getWebHook(type);
        if (null == entry) {
            return null;
        }
        return new WebHook(entry, getBaseUrl(entry.getType()));
    }

    @Override
    public WebHook enableWebHook(final WebHookEntry.Type type, final String secretKey, boolean ignoreUnmatchingWebhooks, int sleepingTime) {
        final WebHookEntry hook = dao.enableWebHook(type, secretKey, ignoreUnmatchingWebhooks, sleepingTime);
        return new WebHook(hook, getBaseUrl(hook.getType()));
    }

    @Override
    public void disableWebHook(final WebHookEntry.Type type) {
        dao.disableWebHook(type);
    }

    @VisibleForTesting
    protected String getBaseUrl(final WebHookEntry.Type type) {
        String url = urlManager.getJiraFullUrl();
        // Adds a slash only if one is missing, so the path always follows exactly one separator.
        if (!url.endsWith("/")) {
            url += "/";
        }
        return url + getUrls().get(type);
    }

    @Override
    public void installWebHooksIfNeed() {
        // The lock is held across the whole check-then-create loop so that two nodes cannot both
        // find a type missing and enable it with different secrets.
        lock.lock();
        try {
            for (WebHookEntry.Type type : WebHookEntry.Type.values()) {
                WebHook webHook = getWebHook(type);
                if (null == webHook) {
                    // Builds a secret of 32 characters, letters and digits only, drawn from
                    // SecureRandom.
                    String secret = RandomStringUtils.random(32, 0, 0, true, true, null, new SecureRandom());
                    enableWebHook(type, secret, true, DEFAULT_WEBHOOK_SLEEPING_TIME_IN_MINUTES);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    private Map<WebHookEntry.Type, String> getUrls() {
        // Ленивая загрузка прочитанных ссылок
        if (null != urls) {
            return urls;
        }
        Map<WebHookEntry.Type, String> loaded = new EnumMap<>(WebHookEntry.Type.class);
        Properties properties = new Properties();
        try (InputStream in = getClass().getResourceAsStream("/webhooks.properties")) {
            properties.load(in);
        } catch (IOException ex) {
            // Nothing is cached on this path, so the next call tries to read the file again.
            return Collections.emptyMap();
        }

        WebHookEntry.Type[] types = WebHookEntry.Type.values();
        for (WebHookEntry.Type type : types) {
            // The key is the type name lowercased with underscores turned into hyphens, so a
            // constant FOO_BAR reads the key foo-bar.
            loaded.put(type, properties.getProperty(type.name().toLowerCase().replace("_", "-")));
        }
        urls = loaded;
        return loaded;
    }

}
