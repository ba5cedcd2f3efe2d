/*
 * Manages webhook settings on top of WebHookDao and returns each result as a WebHook. Its base URL
 * is the Jira full URL joined to a per-type path read from the classpath file webhooks.properties.
 * The per-type paths are loaded once into a lazily built map and then cached.
 * installWebHooksIfNeed holds a cluster-wide lock while it creates an entry for every Type the DAO
 * does not yet have. Each new entry is enabled with a random 32-character alphanumeric secret,
 * with unmatching webhooks ignored and with the default sleeping time.
 */
package com.alnodex.jira.git.services.webhook.settings;

import com.atlassian.beehive.ClusterLock;
import com.alnodex.jira.git.ao.dao.WebHookDao;
import com.alnodex.jira.git.ao.model.WebHookEntry;
import com.alnodex.jira.git.ao.model.WebHookEntry.Type;
import com.alnodex.jira.git.jiraservices.cluster.ClusterLockManager;
import com.alnodex.jira.git.utils.UrlManager;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.RandomStringUtils;

/**
 * 	Manager that allow to interact with webhooks within JIRA
 */
public class WebHooksManagerImpl implements WebHooksManager {

    /**
     * Used as the sleeping time for webhooks created by installWebHooksIfNeed.
     */
    public final static int DEFAULT_WEBHOOK_SLEEPING_TIME_IN_MINUTES = 0;
    private final WebHookDao dao;
	private final UrlManager urlManager;
    private final ClusterLock lock;
	private Map<Type, String> urls;

	public WebHooksManagerImpl(WebHookDao dao, UrlManager urlManager, ClusterLockManager lockManager) {
		this.dao = dao;
		this.urlManager = urlManager;
        // The lock name is derived from the class name, so every node that asks the lock manager
        // for it gets the same lock.
        this.lock = lockManager.getLock(WebHooksManagerImpl.class.getName() + ".lock");
	}

	@Override
	public WebHook getWebHook(Type type) {
		final WebHookEntry entry = dao.getWebHook(type);

		// A null entry means the DAO has no record of this type; installWebHooksIfNeed relies on
		// this null to decide what to create.
		if (null == entry) {
			return null;
		}

		return new WebHook(entry, getBaseUrl(entry.getType()));
	}

	@Override
	public WebHook enableWebHook(Type type, String secretKey, boolean ignoreUnmatchingWebhooks, int sleepingTime) {
		// The base URL is computed from the type on the returned entry, not from the argument.
		final WebHookEntry entry = dao.enableWebHook(type, secretKey, ignoreUnmatchingWebhooks, sleepingTime);

		return new WebHook(entry, getBaseUrl(entry.getType()));
	}

	@Override
	public void disableWebHook(Type type) {
		dao.disableWebHook(type);
	}

	@VisibleForTesting
	protected String getBaseUrl(Type type) {
		String jiraFullUrl = urlManager.getJiraFullUrl();

		// Ensures exactly one slash joins the two parts when the configured Jira URL lacks a
		// trailing slash; a URL that already ends in a slash is left as it is.
		if (!jiraFullUrl.endsWith("/")){
			jiraFullUrl += "/";
		}

		return jiraFullUrl + getUrls().get(type);
	}

    @Override
    public void installWebHooksIfNeed() {
        // Holding the lock over the whole check-then-create loop keeps two nodes from both seeing
        // the same type as missing and each creating an entry.
        lock.lock();
        try {
            for (Type type : Type.values()){
                WebHook webHook = getWebHook(type);

                // Types that already have an entry are skipped, even if it is disabled, so an
                // existing secret and its flags are never overwritten here.
                if (null == webHook) {
                    String secret = RandomStringUtils.randomAlphanumeric(32);
                    enableWebHook(type, secret, true, DEFAULT_WEBHOOK_SLEEPING_TIME_IN_MINUTES);
                }
            }
        }
        finally {
            lock.unlock();
        }
    }

	/**
	 * Synchronized so that concurrent callers build and publish the map only once.
	 */
	private synchronized Map<Type, String> getUrls() {
		// return cached value if already initialized
		if (null != urls){
			return urls;
		}

		urls = new EnumMap<Type, String>(Type.class);

		/**
		 * Read url patterns from webhooks.properties file and cache them
		 */
		final Properties properties = new Properties();
		try (InputStream in = this.getClass().getResourceAsStream("/webhooks.properties")) {
			properties.load(in);
		} catch (IOException ex) {
			return Collections.emptyMap();
		}

		for (Type type : Type.values()){
			// Each property key is the enum name in lower case with underscores turned into
			// hyphens; a constant named X_Y is looked up as x-y.
			urls.put(type, properties.getProperty(type.name().toLowerCase().replace("_", "-")));
		}

		return urls;
	}
}
