/*
 * Checks that the code review issue link type is registered only while the feature file exists,
 * and only once however often registration runs. Startup with no file must leave the type absent.
 * The test turns the feature on by creating the file under the plug-in's data path in the Jira
 * home, then clears the cached flag on JiraUtilsImpl so the next check reads the disk again. The
 * finally block deletes the file and clears the flag once more, so later tests see the feature
 * off.
 */
package com.alnodex.jira.git.services.issue;

import com.alnodex.jira.git.utils.JiraUtils;
import com.alnodex.jira.git.utils.JiraUtilsImpl;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;
import org.junit.jupiter.api.Test;
import standin.TestHost;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The issue link types of issuelinkagetypes.properties, registered as the plug-in's start does. */
class IssueLinkageManagerTest {

    /**
     * Sets the private field isTestFileKeyPresent of the registered JiraUtilsImpl to null. The
     * test calls this after each change to the feature file, so that the change is seen.
     */
    private static void readFeatureAgain() throws Exception {
        Field cached = JiraUtilsImpl.class.getDeclaredField("isTestFileKeyPresent");
        cached.setAccessible(true);
        cached.set(ComponentAccessor.getOSGiComponentInstanceOfType(JiraUtilsImpl.class), null);
    }

    @Test
    void registersTheCodeReviewLinkTypeOnceWhileCodeReviewIsOn() throws Exception {
        TestHost.get();
        IssueLinkageManager linkage = ComponentAccessor.getOSGiComponentInstanceOfType(IssueLinkageManager.class);
        IssueLinkTypeManager types = ComponentAccessor.getComponent(IssueLinkTypeManager.class);
        assertEquals(0, types.getIssueLinkTypesByName("Git Code Review").size(), "code review is off: the start registered nothing");

        File feature = new File(ComponentAccessor.getOSGiComponentInstanceOfType(JiraUtils.class).getPluginDataPathInsideJiraHome(),
                "furious-wombat.feature");
        feature.getParentFile().mkdirs();
        Files.createFile(feature.toPath());
        try {
            readFeatureAgain();
            // Called twice on purpose: the count of one below shows the second call adds no
            // duplicate.
            linkage.registerLinkTypesIfNeed();
            linkage.registerLinkTypesIfNeed();
            assertEquals(1, types.getIssueLinkTypesByName("Git Code Review").size());
        } finally {
            Files.delete(feature.toPath());
            readFeatureAgain();
        }
    }
}
