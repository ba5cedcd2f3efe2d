package com.alnodex.jira.git.services.indexer.revisions;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CacheSettingsBuilder;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.DisposableBean;

public class AnalysersHistoryCache implements DisposableBean {

    private final static int MAX_ANALYSER_LIFETIME_IN_MINS = 60;
    private final static int MAX_ANALYSER_CACHE_SIZE = 1000;

    private final Cache<String, ReindexProgressAnalyser> analysers;

    public AnalysersHistoryCache(final CacheManager cacheFactory) {
        // Any get on an unknown task id builds a new analyser through this loader and stores it,
        // so lookups always yield an analyser.
        final CacheLoader<String, ReindexProgressAnalyser> cacheLoader = taskId -> new ReindexProgressAnalyser(AnalysersHistoryCache.this);
        // Entries idle for 60 minutes, or beyond 1000 entries, are dropped. local() keeps the
        // cache on this node only.
        final CacheSettings cacheSettings = new CacheSettingsBuilder()
                .expireAfterAccess(MAX_ANALYSER_LIFETIME_IN_MINS, TimeUnit.MINUTES)
                .maxEntries(MAX_ANALYSER_CACHE_SIZE)
                .local()
                .build();
        analysers = cacheFactory.getCache(AnalysersHistoryCache.class.getName() + ".cache", cacheLoader, cacheSettings);
    }

    public ReindexProgressAnalyser getAnalyser(String taskId) {
        return analysers.get(taskId);
    }

    public ReindexProgressAnalyser createAnalyser(String taskId) {
        // Removing first makes the following get run the loader, so the caller receives a fresh
        // analyser rather than the old one.
        analysers.remove(taskId);
        return analysers.get(taskId);   //  this also creates a new analyser
    }

    public void setAnalyser(String taskId, ReindexProgressAnalyser analyser) {
        analysers.remove(taskId);
        analysers.put(taskId, analyser);
    }

    @Override
    public void destroy() {
        // Clears every analyser when the bean is disposed, so entries don't outlive the bean.
        analysers.removeAll();
    }
}
