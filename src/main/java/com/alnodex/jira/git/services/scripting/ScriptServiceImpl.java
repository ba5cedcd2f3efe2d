/*
 * Finds, compiles and caches JavaScript executors keyed by script type and name. A lookup first
 * tries <scripts path>/<type>/<name>.js on disk and falls back to scripts/<type>/<name>.js on the
 * class path. Either way the result is cached, and NO_SCRIPT records that neither exists. A cached
 * entry is reused for skipCheckDelta milliseconds; after that, the disk file's modification time
 * is compared with the one stored at load to decide whether to reload. initScriptService
 * separately prepares the scripts folder, copies the example file and removes unchanged deprecated
 * archives.
 */
package com.alnodex.jira.git.services.scripting;

import com.atlassian.core.util.ClassLoaderUtils;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.propertyset.JiraPropertySetFactory;
import com.alnodex.jira.git.utils.LogUtils;
import com.alnodex.jira.git.utils.cache.SimpleCache;
import com.google.common.annotations.VisibleForTesting;
import com.opensymphony.module.propertyset.PropertySet;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of the {@link ScriptService}
 */
public class ScriptServiceImpl implements ScriptService {
    private static final Logger log = LoggerFactory.getLogger(ScriptServiceImpl.class);

    @VisibleForTesting
    static final String SUFFIX_JS = ".js";
    /**
     * This path is relative to the Jira home path; the public constructor joins the two.
     */
    static final String PATH_TO_DISK_SCRIPTS = "data/git-plugin/scripts";
    /**
     * Class-path prefix used both for bundled scripts and for the example file; it carries its own
     * trailing slash.
     */
    static final String PATH_TO_RESOURCE_SCRIPTS = "scripts/";
    /**
     * Returned by getExecutorTimestampForName when no executor exists, which keeps it apart from
     * the 0 reported for resource scripts.
     */
    static final long DEFAULT_SCRIPT_INSTALL_DATE = 9999999999000L; // 2286.11.20 17:46:39.000

    /**
     * Capacity handed to SimpleCache; what happens beyond it is decided there.
     */
    private static final int SCRIPT_CACH_SIZE = 100;
    /**
     * Default window in milliseconds during which an entry is reused without touching the disk.
     */
    private static final long SKIP_CHECK_DELTA = 5000L; // 5 sec

    private final String scriptsPath;
    private final ScriptEngineManager factory;
    private final long skipCheckDelta;
    @VisibleForTesting
    final PropertySet propertySet;

    /**
     * Set by initCache, which the constructor calls with a loader bound to this service.
     */
    @VisibleForTesting
    SimpleCache<ScriptCacheKey, ScriptCacheEntry> executors;

    /**
     * Value key: two keys are equal when type and name both match, and hashCode combines the same
     * two fields, so a key built fresh on each lookup finds the cached entry.
     */
    @VisibleForTesting
    static class ScriptCacheKey {
        @Nonnull
        String scriptType;
        @Nonnull
        String scriptName;

        ScriptCacheKey(@Nonnull String scriptType, @Nonnull String name) {
            this.scriptType = scriptType;
            this.scriptName = name;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;
            ScriptCacheKey that = (ScriptCacheKey) o;
            return scriptType.equals(that.scriptType) && scriptName.equals(that.scriptName);
        }

        @Override
        public int hashCode() {
            int result = scriptType.hashCode();
            result = 31 * result + scriptName.hashCode();
            return result;
        }

        @Override
        public String toString() {
            // The name goes through LogUtils.sanitizeUserData because it comes from callers and is
            // printed in debug logs.
            return "ScriptCacheKey{" +
                    "scriptType='" + scriptType + '\'' +
                    ", scriptName='" + LogUtils.sanitizeUserData(scriptName) + '\'' +
                    '}';
        }

    }

    /**
     * Mutable cache value. timeChecked moves forward after each disk check that finds no change,
     * and lastModified holds the file time captured at load.
     */
    private static class ScriptCacheEntry {
        /**
         * FILE_SCRIPT came from disk, RESOURCE_SCRIPT from the class path, and NO_SCRIPT marks a
         * lookup that found neither.
         */
        enum CacheEntryType {
            FILE_SCRIPT,
            RESOURCE_SCRIPT,
            NO_SCRIPT
        }

        CacheEntryType entryType;
        long timeChecked;
        long lastModified;

        ScriptExecutor executor;

        /**
         * Only the disk variant stores a real file time, which later disk checks compare against;
         * its executor may still be null if no engine was found.
         */
        ScriptCacheEntry(ScriptExecutor executor, long lastModified) {
            this.entryType = CacheEntryType.FILE_SCRIPT;
            this.timeChecked = new Date().getTime();
            this.lastModified = lastModified;
            this.executor = executor;
        }

        ScriptCacheEntry(ScriptExecutor executor) {
            // With no disk file, lastModified is 0, the same value calcScriptLastModified gives
            // for an absent file, so these entries stay valid until a disk file appears.
            this.entryType = executor == null ? CacheEntryType.NO_SCRIPT : CacheEntryType.RESOURCE_SCRIPT;
            this.timeChecked = new Date().getTime();
            this.lastModified = 0;
            this.executor = executor;
        }

        @Override
        public String toString() {
            return "ScriptCacheEntry{" +
                    "entryType=" + entryType +
                    ", timeChecked=" + timeChecked +
                    ", lastModified=" + lastModified +
                    '}';
        }
    }

    /**
     * Cache loader. Disk is tried first, so a disk script overrides a bundled one with the same
     * type and name.
     */
    @VisibleForTesting
    static class ScriptCacheEntryLoader implements Function<ScriptCacheKey, ScriptCacheEntry> {

        @Nonnull
        ScriptServiceImpl service;

        ScriptCacheEntryLoader(@Nonnull ScriptServiceImpl service) {
            this.service = service;
        }

        @Override
        public ScriptCacheEntry apply(ScriptCacheKey scriptKey) {
            try {
                ScriptCacheEntry entry = service.getExecutorEntryFromDisk(scriptKey);
                // getExecutorEntryFromResource never returns null, so the loader always yields an
                // entry, NO_SCRIPT when nothing is found.
                return entry != null ? entry : service.getExecutorEntryFromResource(scriptKey);
            } catch (Exception e) {
                // Function.apply cannot throw checked exceptions, so compile errors are rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
        }
    }

    @SuppressWarnings("unused")
    public ScriptServiceImpl(JiraHome jiraHome, JiraPropertySetFactory jiraPropertySetFactory) {
        this(FilenameUtils.concat(jiraHome.getHomePath(), PATH_TO_DISK_SCRIPTS), SKIP_CHECK_DELTA, jiraPropertySetFactory);
    }

    @VisibleForTesting
    ScriptServiceImpl(String scriptsPath, long skipCheckDelta, JiraPropertySetFactory jiraPropertySetFactory) {
        this.scriptsPath = scriptsPath;
        // The plug-in's class loader also finds the engine the plug-in ships (Nashorn is no longer bundled with Java).
        factory = new ScriptEngineManager(ScriptServiceImpl.class.getClassLoader());
        this.skipCheckDelta = skipCheckDelta;
        propertySet = jiraPropertySetFactory.buildCachingDefaultPropertySet("jira.plugins.git.scripts");
        initCache(new ScriptCacheEntryLoader(this));
    }


    private void copyFileFromResource(File destFolder, String filename) throws IOException {
        // Try-with-resources closes the class-path stream whether or not a copy happens.
        try (InputStream fileStream = ClassLoaderUtils.getResourceAsStream(PATH_TO_RESOURCE_SCRIPTS + filename, ScriptServiceImpl.class)) {
            File destFile = new File(destFolder, filename);
            // do not overwrite files
            if (!destFile.exists()) {
                // REPLACE_EXISTING only matters if the file appears between the exists check and
                // the copy.
                java.nio.file.Files.copy(fileStream, destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Deletes the file only when its MD5 hex digest equals md5hash, meaning it is still the
     * unchanged copy. An edited copy is kept with a warning, and read or delete failures are only
     * logged.
     */
    private void deleteDeprecatedFile(Path filepath, String md5hash) {
        if (!java.nio.file.Files.exists(filepath)) {
            return;
        }
        try {
            final String md5 = DigestUtils.md5Hex(java.nio.file.Files.readAllBytes(filepath));
            if (md5.equals(md5hash)) {
                log.info("File {} is marked as deprecated and will be deleted", filepath);
                //noinspection ResultOfMethodCallIgnored
                java.nio.file.Files.deleteIfExists(filepath);
            } else {
                log.warn("File {} is marked as deprecated, but it probably was updated. If you do not use it anymore, you may delete it.", filepath);
            }
        } catch (IOException e) {
            log.error("Can't read or delete deprecated file {}.", filepath, e);
        }

    }

    @Override
    public void initScriptService() {
        // Create scripts folder
        try {
            // Throwable, not just IOException, is caught below, so a failure in any step here is
            // only logged and does not propagate.
            File scriptFolder = new File(scriptsPath);
            // mkdirs returns true only when it created the folder, so the smartcommit subfolder is
            // made on first setup and not recreated later.
            if (scriptFolder.mkdirs()) {
                File smartCommitFolder = new File(scriptFolder, "smartcommit");
                //noinspection ResultOfMethodCallIgnored
                smartCommitFolder.mkdir();
            }

            // Copy example scripts
            copyFileFromResource(scriptFolder, "script-examples.txt");
            deleteDeprecatedFile(Paths.get(scriptsPath, "script-examples.zip"), "1a826d54c0e973ecc176bde55af4ef78");
            deleteDeprecatedFile(Paths.get(scriptsPath, "smartcommit", "smartcommit-examples.zip"),"ad6d2bf9267c1b19e7179ca857dafe13");
        } catch (Throwable ex) {
            log.error("Failed to create initial script folders", ex);
        }
    }

    @VisibleForTesting
    void initCache(ScriptCacheEntryLoader loader) {
        // Builds the cache with SCRIPT_CACH_SIZE and the given loader; tests call this to put in
        // their own loader.
        executors = new SimpleCache<>(SCRIPT_CACH_SIZE, loader);
    }

    @Override
    public long getExecutorTimestampForName(@Nonnull String scriptType, @Nonnull String name) {
        ScriptCacheEntry currentEntry = getExecutorCacheEntry(scriptType, name);
        // A missing entry, a NO_SCRIPT entry and an entry whose engine was unavailable all report
        // the default, while resource scripts report 0.
        if (currentEntry == null || currentEntry.executor == null) {
            return DEFAULT_SCRIPT_INSTALL_DATE; // script does not exist
        }
        return currentEntry.lastModified;
    }

    @Nullable
    @Override
    public ScriptExecutor getExecutorForName(@Nonnull String scriptType, @Nonnull String name) {
        ScriptCacheEntry currentEntry = getExecutorCacheEntry(scriptType, name);
        // The executor may still be null for a NO_SCRIPT entry or when no engine was found.
        if (currentEntry != null) {
            return currentEntry.executor;
        }
        return null;
    }

    @Nullable
    private ScriptCacheEntry getExecutorCacheEntry(@Nonnull String scriptType, @Nonnull String name) {
        final long currentTime = new Date().getTime();
        ScriptCacheKey scriptKey = new ScriptCacheKey(scriptType, name);

        ScriptCacheEntry currentEntry;
        log.debug("{} -- Looking for an executor...", scriptKey);

        currentEntry = executors.getCachedValue(scriptKey);

        // Example with skipCheckDelta 5000: an entry checked at 10,000 is reused as-is for a call
        // at 14,000, since 15,000 > 14,000. At 16,000 the disk time is read; if it still equals
        // lastModified, the entry is kept and timeChecked becomes 16,000, otherwise
        // updateCachedValue rebuilds it through the loader.
        if (currentEntry != null) {
            // the cache entry was checked within skipCheckDelta; assume nothing was changed
            if (currentEntry.timeChecked + skipCheckDelta > currentTime) {
                log.debug("{} -- Use executor {}", scriptKey, currentEntry);
                return currentEntry;
            }

            // An absent file reads as 0, so a NO_SCRIPT or resource entry compares equal until a
            // disk file is created. Deleting a disk script forces a reload, which falls back to
            // the resource.
            long scriptFileLastModified = getScriptLastModified(scriptKey);
            // the script file has the same modification date as when the entry was loaded
            if (scriptFileLastModified == currentEntry.lastModified) {
                currentEntry.timeChecked = currentTime; // reset the timer
                log.debug("{} -- No script updates were detected. Use executor {}", scriptKey, currentEntry);
                return currentEntry;
            }
            // or the script file was changed, added or removed
            else {
                // do an update
                currentEntry = executors.updateCachedValue(scriptKey);
                log.debug("{} -- Script file on disk has been changed or removed. The updated executor is {}.", scriptKey, currentEntry);
                return currentEntry;
            }
        } else {
            log.debug("{} -- ScriptCacheEntryLoader has not created an entry. Nothing to use.", scriptKey);
        }

        return null;
    }

    @VisibleForTesting
    ScriptCacheEntry getExecutorEntryFromDisk(@Nonnull ScriptCacheKey scriptKey) throws ScriptException {
        String scriptPathOnDisk = getScriptPathOnDisk(scriptKey.scriptType);
        // On Windows the separator becomes '/' because the path is placed inside a JavaScript
        // string literal, where a backslash would start an escape.
        if (File.separatorChar == '\\') {
            scriptPathOnDisk = scriptPathOnDisk.replace('\\', '/');
        }
        String fullScriptName = scriptPathOnDisk + "/" + scriptKey.scriptName + SUFFIX_JS;
        File scriptFile = new File(fullScriptName);
        if (scriptFile.exists()) {
            // getScriptExecutor may return null when no engine exists. The entry is still
            // FILE_SCRIPT with that file's time, so it is not rebuilt until the file changes.
            ScriptExecutor scriptExecutor = getScriptExecutor(fullScriptName);
            return new ScriptCacheEntry(scriptExecutor, calcScriptLastModified(scriptKey));
        }
        // Null tells the loader to fall back to the class path.
        return null;
    }

    @VisibleForTesting
    ScriptCacheEntry getExecutorEntryFromResource(@Nonnull ScriptCacheKey scriptKey) throws ScriptException {
        ScriptExecutor executor = null;
        String fullScriptName = PATH_TO_RESOURCE_SCRIPTS + scriptKey.scriptType + "/" + scriptKey.scriptName + SUFFIX_JS;
        URL scriptURL = ClassLoaderUtils.getResource(fullScriptName, ScriptServiceImpl.class);
        if (scriptURL != null) {
            // The resource URL string, rather than a file path, is what the compiled load call
            // receives.
            executor = getScriptExecutor(scriptURL.toString());
        }
        // Created even when the resource is missing, which gives a NO_SCRIPT entry.
        return new ScriptCacheEntry(executor);
    }

    /**
     * Asks the manager for Nashorn by name on every call and returns null when none is registered.
     */
    private ScriptExecutor getScriptExecutor(@Nonnull String fullScriptName) throws ScriptException {

        // create a JavaScript engine
        ScriptEngine engine = factory.getEngineByName("nashorn");

        // the script engine may be unavailable
        if (engine == null) {
            log.debug("ScriptEngineManager.getEngineByName(\"nashorn\") returns NULL");
            return null;
        }

        return new ScriptExecutor(engine, fullScriptName);
    }

    /**
     * Overridable hook over calcScriptLastModified, used by the cache freshness check.
     */
    @VisibleForTesting
    long getScriptLastModified(@Nonnull ScriptCacheKey scriptKey) {
        return calcScriptLastModified(scriptKey);
    }

    private long calcScriptLastModified(@Nonnull ScriptCacheKey scriptKey) {
        // Built from getScriptPathOnDisk and the name plus '.js', matching the file
        // getExecutorEntryFromDisk loads.
        File jsFile = new File(getScriptPathOnDisk(scriptKey.scriptType), scriptKey.scriptName + SUFFIX_JS);
        if (jsFile.exists() && jsFile.isFile()) {
            long timeJs = jsFile.lastModified();
            // 0 is returned for a missing file, a directory or a time File.lastModified cannot
            // report, which is also the value stored for entries without a disk file.
            if (timeJs > 0)
                return timeJs;
        }
        return 0;
    }

    private String getScriptPathOnDisk(@Nonnull String scriptType) {
        // An empty type selects the scripts root itself.
        return scriptsPath + (StringUtils.isEmpty(scriptType) ? "" : File.separator + scriptType);
    }

}
