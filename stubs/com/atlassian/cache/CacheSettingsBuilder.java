/* Stand-in for the host API (cache settings builder): only what the plug-in calls. */
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

/** Collects cache settings; each call sets one value and returns this builder. */
public class CacheSettingsBuilder {
    /**
     * Each call stores one setting and returns the builder, with durations kept in milliseconds;
     * build copies the values into a fixed settings object, where an unset value stays null.
     */
    private Long expireAfterAccess;
    private Long expireAfterWrite;
    private Integer maxEntries;
    private Boolean flushable;
    private Boolean local;

    public CacheSettingsBuilder expireAfterAccess(long duration, TimeUnit unit) {
        this.expireAfterAccess = unit.toMillis(duration);
        return this;
    }

    public CacheSettingsBuilder expireAfterWrite(long duration, TimeUnit unit) {
        this.expireAfterWrite = unit.toMillis(duration);
        return this;
    }

    public CacheSettingsBuilder maxEntries(int maxEntries) {
        this.maxEntries = maxEntries;
        return this;
    }

    public CacheSettingsBuilder flushable() {
        this.flushable = Boolean.TRUE;
        return this;
    }

    public CacheSettingsBuilder local() {
        this.local = Boolean.TRUE;
        return this;
    }

    public CacheSettings build() {
        return new Settings(expireAfterAccess, expireAfterWrite, maxEntries, flushable, local);
    }

    private static final class Settings implements CacheSettings {
        private final Long expireAfterAccess;
        private final Long expireAfterWrite;
        private final Integer maxEntries;
        private final Boolean flushable;
        private final Boolean local;

        Settings(Long expireAfterAccess, Long expireAfterWrite, Integer maxEntries, Boolean flushable, Boolean local) {
            this.expireAfterAccess = expireAfterAccess;
            this.expireAfterWrite = expireAfterWrite;
            this.maxEntries = maxEntries;
            this.flushable = flushable;
            this.local = local;
        }

        @Override
        public Long getExpireAfterAccess() {
            return expireAfterAccess;
        }

        @Override
        public Long getExpireAfterWrite() {
            return expireAfterWrite;
        }

        @Override
        public Integer getMaxEntries() {
            return maxEntries;
        }

        @Override
        public Boolean getFlushable() {
            return flushable;
        }

        @Override
        public Boolean getLocal() {
            return local;
        }
    }
}
