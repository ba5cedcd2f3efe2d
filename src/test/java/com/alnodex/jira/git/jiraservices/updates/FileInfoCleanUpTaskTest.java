package com.alnodex.jira.git.jiraservices.updates;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.IndexPathManager;
import org.junit.jupiter.api.Test;
import standin.TestHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The clean-up of the files index when the plug-in starts. */
class FileInfoCleanUpTaskTest {

    @Test
    void filesIndexThatCannotBeOpenedIsDropped() throws Exception {
        TestHost.get();
        File files = new File(ComponentAccessor.getComponent(IndexPathManager.class).getPluginIndexRootPath(), "jira-git-files");
        assertTrue(files.isDirectory() || files.mkdirs());
        // a commit point of a generation above any the index wrote, that is not one
        Files.write(new File(files, "segments_zzz").toPath(), "not an index".getBytes(StandardCharsets.UTF_8));

        ComponentAccessor.getOSGiComponentInstanceOfType(FileInfoCleanUpTask.class).onStart();
        assertFalse(files.exists());
    }
}
