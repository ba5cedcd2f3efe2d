package com.alnodex.jira.git.services.integration.filespace;

import com.atlassian.jira.util.I18nHelper;
import com.alnodex.jira.git.ao.dao.UserPatView;
import com.alnodex.jira.git.exceptions.UnknownErrorException;
import com.alnodex.jira.git.exceptions.params.WrongParameterValueException;
import com.alnodex.jira.git.exceptions.repository.InvalidRootException;
import com.alnodex.jira.git.services.async.ScanningProgressMonitor;
import com.alnodex.jira.git.services.integration.ExternalApiService;
import com.alnodex.jira.git.services.integration.IntegrationType;
import com.alnodex.jira.git.services.integration.RepoApi;
import com.alnodex.jira.git.services.integration.model.ExternalRepository;
import com.alnodex.jira.git.services.props.GProperties;
import com.alnodex.jira.git.utils.ValidationUtil;
import com.alnodex.jira.git.utils.integration.ResponseJmespathTransformer;
import com.alnodex.jira.git.utils.json.ObjectMapperWithEscapes;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.transport.URIish;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Support local HDDs browsing
 */
public class FilespaceApiService implements ExternalApiService {


    /**
     * Class for JmespathFilter
     */
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    private static class FilePojo {

        /**
         * Serialized field by field (visibility ANY), so the filter sees the keys name and
         * fullPath.
         */
        String name;
        String fullPath;

        public FilePojo(String name, String fullPath) {
            this.name = name;
            this.fullPath = fullPath;
        }
    }

    private static Logger log = LoggerFactory.getLogger(FilespaceApiService.class);

    private final String initialHostUrl; // stored original hostUrl (potentially with *)
    /**
     * scan walks from this trimmed path, and InvalidRootException reports it.
     */
    private String hostUrl; // hostUrl with the last two characters (/*) cut off

    /**
     * listStorage replaces null or any value below 1 with 1 and stores it back, so a later clone
     * copies the normalized value.
     */
    private Integer folderDepth;

    private String apiFilter;

    private final ValidationUtil validationUtil;

    private final I18nHelper i18nHelper;


    /**
     * Implements rule for letting JmesPath filter in/out local folders
     */
    @SuppressWarnings("PackageAccessibility")
    private static class FilterByJMESSPath implements Predicate<File> {

        /**
         * Null when the filter string is null or empty; test then keeps every file.
         */
        private ResponseJmespathTransformer jmespathFilter;

        FilterByJMESSPath(String apiFilter) {
            jmespathFilter = StringUtils.isEmpty(apiFilter) ? null : new ResponseJmespathTransformer(apiFilter);
        }

        /**
         * Keeps a file when the expression returns anything other than an empty JSON list. An
         * IOException from the transformer becomes UnknownErrorException, which aborts the whole
         * stream in listStorage.
         */
        @Override
        public boolean test(File file) {
            if (jmespathFilter == null) {
                return true;
            }
            String fileJson = toJson(file);
            try {
                return !EMPTY_JSON_LIST.equals(jmespathFilter.accept(fileJson));
            } catch (IOException e) {
                throw new UnknownErrorException(e);
            }
        }

        /**
         * Wraps the single object in an array, for example
         * [{"name":"repo","fullPath":"/srv/git/repo"}], so the expression can filter it like a
         * list. If serialization fails, the empty list is returned instead.
         */
        private String toJson(File file) {
            try {
                FilePojo filePojo = new FilePojo(file.getName(), file.getAbsolutePath());
                String res = new ObjectMapperWithEscapes().writeValueAsString(filePojo);
                return "[" + res + "]";
            } catch (IOException e) {
                log.warn("Can't serialize repository to Json. Ignore.", e);
                return EMPTY_JSON_LIST;
            }
        }
    }

    /**
     * Serves both as the no-match marker in test and as toJson's fallback value.
     */
    @VisibleForTesting
    static final String EMPTY_JSON_LIST = "[]";


    public FilespaceApiService(String hostUrl, Integer folderDepth, String apiFilter, ValidationUtil validationUtil, I18nHelper i18nHelper) {
        this.initialHostUrl = hostUrl;
        this.hostUrl = hostUrl.substring(0, hostUrl.length() - 2);
        this.folderDepth = folderDepth;
        this.apiFilter = apiFilter;
        this.validationUtil = validationUtil;
        this.i18nHelper = i18nHelper;
    }

    /**
     * Root validation uses the untrimmed initialHostUrl, but the exception reports the trimmed
     * hostUrl. After the root come the depth range and then the filter syntax.
     */
    @Override
    public void validate() {
        String error = validationUtil.validateFilespaceFolderRoot(this.initialHostUrl);
        if (null != error)
            throw new InvalidRootException(hostUrl, error);

        if(!validationUtil.validateFolderDepth(folderDepth, IntegrationType.FILESPACE)) {
            throw new WrongParameterValueException("git.repository.integration-setting.folder-depth.wrong-interval",
                    String.valueOf(ValidationUtil.FOLDER_DEPTH_MIN),
                    String.valueOf(ValidationUtil.FOLDER_DEPTH_MAX));
        }

        if(!validationUtil.validateJmesspath(apiFilter)){
            throw new WrongParameterValueException("git.repository.integration-setting.api-filter.error.wrong-format");
        }
    }

    /**
     * Trace with folderDepth 2: level 1 lists the root's children; a child that is not a
     * repository is listed at level 2; level 3 returns empty. Repositories are therefore found at
     * most two levels below the root.
     */
    @VisibleForTesting
    List<File> listStorage(File parent) {
        if(folderDepth == null || folderDepth<=1){
            folderDepth = 1;
        }
        List<File> res = listStorage(parent, 1, folderDepth);
        if (apiFilter == null) {
            return res;
        }
        return res.stream().filter(new FilterByJMESSPath(apiFilter)).collect(Collectors.toList());
    }

    /**
     * Lists repositories down to a certain depth.
     * Folders that are not repositories are searched further until the depth is exceeded.
     * First call currentDepth has to be 1.
     */
    private List<File> listStorage(File parent, int currentDepth, int depth) {
        if (currentDepth > depth || parent.isFile()) return Collections.emptyList();

        File[] kids = parent.listFiles();
        if (kids == null) return Collections.emptyList();

        List<File> result = new ArrayList<>();
        for (File kid : kids) {
            // Ignore listBranches, if kid itself is a repo
            try (Repository repository = ValidationUtil.RootValidationUtil.initializeRepoByRoot(kid)) {
                result.add(kid);
            } catch (IOException e) { // kid is not a repo
                // Search further in the dir tree if kid is a directory
                if (kid.isDirectory()) {
                    result.addAll(listStorage(kid, currentDepth + 1, depth));
                }
            }
        }

        return result;
    }

    /**
     * Returns an empty set without calling the monitor when the root is not a directory. Each
     * listed folder is reopened, and one that fails is logged and skipped but still counted toward
     * progress. Progress is rounded to two decimals: 1 of 3 gives 3333.33, which rounds to 3333
     * and is divided down to 33.33.
     */
    @Override
    public Set<ExternalRepository> scan(ScanningProgressMonitor monitor) {
        File parent = new File(this.hostUrl);
        Set<ExternalRepository> repos = new HashSet<>();

        if (!parent.isDirectory()) {
            return repos;
        }

        List<File> files = listStorage(parent);

        if (null == files) {
            return repos;
        }

        log.debug("List of files in '{}' -- {}", parent.getAbsolutePath(), files.size());
        int processedFolders = 0;

        monitor.beginTask(i18nHelper.getText("git.scann.tracked-folders.progress"), files.size());

        for (File child : files) {
            log.debug("  - checking '{}'", child.getAbsolutePath());
            try (Repository repository = ValidationUtil.RootValidationUtil.initializeRepoByRoot(child)) {
                String repoName = findGitLab13RepoName(repository);
                // The id is "FILESPACE:" followed by the absolute git directory path, which is
                // also passed as the path argument.
                repos.add(new ExternalRepository(
                        String.format("%s:%s", IntegrationType.FILESPACE.name(), repository.getDirectory().getAbsolutePath()),
                        repoName,
                        repository.getDirectory().getAbsolutePath()
                ));
            } catch (IOException e) {
                log.info("Attempt to define git repo in '{}' failed", child.getAbsolutePath(), e);
                //Swallow
            }

            processedFolders++;
            Double pcnt = Math.round(((double) processedFolders / (double) files.size()) * 10000d) / 100d;
            monitor.update(pcnt);
        }

        log.debug("Finished scanning. Found {} repositories", repos.size());
        monitor.endTask();
        return repos;
    }

    /**
     * Returns repository name assigned in GitLab
     *
     * @return null when the repository config has no usable GitLab full path
     */
    @VisibleForTesting
    public String findGitLab13RepoName(Repository repository) {
        String gitFullpath = repository.getConfig().getString("gitlab", null, "fullpath");
        if (!StringUtils.isBlank(gitFullpath)) {
            try {
                return new URIish(gitFullpath).getHumanishName();
            } catch (URISyntaxException | IllegalArgumentException e) {
                //swallow
            }
        }
        return null;
    }

    @Override
    public Set<ExternalRepository> fastScan(ScanningProgressMonitor monitor) {
        // We don't have heavy network operations here. So we just run lite (fast) scan
        return scan(monitor);
    }

    @Override
    public void customizeParams(GProperties props) {
        String absRoot = props.getOrigin();
        absRoot = absRoot.substring(0, absRoot.length() - 1);

        props.setRootToAbsolutePath(absRoot);
        props.setEnableFetches(Boolean.FALSE);
    }

    /**
     * Returns null, so callers get no branch or merge-request operations for this integration.
     */
    @Override
    public RepoApi getRepoApi(String folderWithExternalRepositoryInfo) {
        return null;
    }

    @Override
    public IntegrationType isRepoApiSupported() {
        return null;
    }

    /**
     * userPat is ignored because local folders need no credentials; the untrimmed root is passed
     * so the constructor can trim it again.
     */
    @Override
    public ExternalApiService clone(UserPatView userPat) {
        return new FilespaceApiService(this.initialHostUrl,
                this.folderDepth,
                this.apiFilter,
                this.validationUtil,
                this.i18nHelper);
    }
}
