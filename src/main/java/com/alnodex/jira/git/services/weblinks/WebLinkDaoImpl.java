/*
 * Persists one WebLink per repository as an indented JSON file under the Jira data directory, at
 * git-plugin/weblinking/<id>_repo_weblinking.json. save writes the file through
 * FileMonster.safelyWrite, or removes it when the link is null or empty. read deserializes the
 * file and refreshes the name from WebLinkTemplateManager using the stored type. delete removes
 * the file. Every path comes from getJsonPath, so all three methods agree on where a repository's
 * file lives. Failures are logged and reported as false or null rather than thrown.
 */
package com.alnodex.jira.git.services.weblinks;

import com.atlassian.jira.config.util.JiraHome;
import com.alnodex.common.util.FileMonster;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebLinkDaoImpl implements WebLinkDao {
    private static final Logger log = LoggerFactory.getLogger(WebLinkDaoImpl.class);
    /**
     * Appended straight after the repository id with no separator, giving names such as
     * 7_repo_weblinking.json.
     */
    private static final String FILE_NAME = "_repo_" + WEB_LINKING_FOLDER + ".json";
    private final JiraHome jiraHome;
    private final WebLinkTemplateManager webLinkTemplateManager;

    public WebLinkDaoImpl(JiraHome jiraHome, WebLinkTemplateManager webLinkTemplateManager) {
        this.jiraHome = jiraHome;
        this.webLinkTemplateManager = webLinkTemplateManager;
    }

    @Override
    public boolean save(@Nonnull WebLink webLink, @Nonnull Integer repoId) {
        String jsonFile = getJsonPath(repoId);
        File fileToSave = new File(jsonFile);
        try {
            // Parent folders are created before either branch runs, so they can exist even when
            // the call only deletes.
            Files.createParentDirs(fileToSave);
        } catch (IOException e) {
            log.warn("Can't create " + WEB_LINKING_FOLDER + " folder " + fileToSave.getParent() + ".");
            return false;
        }

            // If current repository template empty or even deleted - remove previous saved weblinking:
            if (webLink == null || webLink.isEmpty()) {
                // delete json weblinking
                if (fileToSave.exists() && !fileToSave.delete()) {
                    // A failed deletion is only logged; the method still reaches the final return
                    // true.
                    log.error("WebLinkDaoImpl.save: Can't delete file "
                            + fileToSave.getAbsolutePath());
                }
            } else {
                // Indented output keeps the stored JSON readable; read uses a plain mapper because
                // indentation does not affect parsing.
                ObjectMapper mapper = new ObjectMapper().enable(SerializationConfig.Feature.INDENT_OUTPUT);
                try {
                    FileMonster.safelyWrite(fileToSave, (File file) -> mapper.writeValue(file, webLink));
                } catch (Exception e) {
                    log.error("Can't serialize repository view link format to " + fileToSave.getAbsoluteFile(), e);
                    return false;
                }
            }

            return true;
    }

    @Override
    public WebLink read(@Nonnull Integer repositoryId) {
        File json = new File(getJsonPath(repositoryId));
        // A repository that was never saved, or whose link was cleared, has no file and yields
        // null.
        if (!json.exists()) return null;

        WebLink webLinkWithoutName = _read(json);
        if (webLinkWithoutName != null) {
            String type = webLinkWithoutName.getType();
            // The name is replaced from the template matching the stored type; with a null or
            // empty type, the name read from JSON is kept.
            if (StringUtils.isNotEmpty(type)) {
                webLinkWithoutName.setName(webLinkTemplateManager.getNameByType(type));
            }
        }
        return webLinkWithoutName;
    }

    @Override
    public boolean delete(Integer repositoryId) {
        String weblinkingFileName = getJsonPath(repositoryId);
        File json = new File(weblinkingFileName);
        try {
            // File.delete returns false rather than throwing when the file is absent, so deleting
            // a repository with no file returns false.
            return json.delete();
        } catch (Throwable ex) {
            log.error("Can't remove weblinking {}", weblinkingFileName);
            return false;
        }
    }

    /**
     * Any parse or I/O error is logged and turned into null, which read passes on to its caller.
     */
    private WebLink _read(File json) {
        ObjectMapper mapper = new ObjectMapper();

        try {
            return mapper.readValue(json, WebLink.class);
        } catch (Exception e) {
            log.error("Can't read repository view link format from " + json.getAbsoluteFile() + ". ");
            return null;
        }
    }

    @VisibleForTesting
    String getJsonPath(int repositoryId) {
        // For repository id 7 this yields <dataDir>/git-plugin/weblinking/7_repo_weblinking.json.
        StringBuilder sb = new StringBuilder(jiraHome.getDataDirectory().getAbsolutePath());
        sb.append(File.separator).append("git-plugin")
                .append(File.separator).append(WEB_LINKING_FOLDER)
                .append(File.separator).append(Long.toString(repositoryId))
                .append(FILE_NAME);

        return sb.toString();
    }
}
