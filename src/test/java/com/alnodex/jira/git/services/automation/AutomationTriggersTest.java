/*
 * Runs the plug-in's automation triggers against the host's automation add-on, and HostAutomation
 * records each rule run. Repositories are connected over REST and indexed by calling
 * RevisionIndexUpdater directly. Branch creation is also sent through PUT
 * /automation/branch-created, and pull requests through the hive's processMergeRequest. The
 * AfterEach step deletes every connected ID, clears the recorded rules and runs, resets the
 * automation setting to null and enables the add-on again, so each test starts from the same
 * state.
 */
package com.alnodex.jira.git.services.automation;

import com.alnodex.jira.git.services.automation.model.Branch;
import com.alnodex.jira.git.services.automation.model.Commit;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.gitmanager.SingleGitManager;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.alnodex.jira.git.services.indexer.pullrequests.MergeRequestRetriever.MergeRequestTriggerState;
import com.alnodex.jira.git.services.indexer.revisions.ReindexProgressMonitor;
import com.alnodex.jira.git.services.indexer.revisions.RevisionIndexUpdater;
import com.alnodex.jira.git.services.integration.model.MergeRequest;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.PluginAccessor;
import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.HostAutomation;
import standin.HostSystem;
import standin.TestGit;
import standin.TestHost;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The plug-in's triggers as the automation add-on runs them: on the events published during
 * indexing (behind the licence: started at the indexer), by PUT /automation/branch-created, and
 * by the automation hive for pull requests.
 */
class AutomationTriggersTest {

    /**
     * These are the project IDs the rules are scoped to. The rule limited to TEST runs for TEST-1,
     * and the DEMO rule does not run for a branch that has no key.
     */
    private static final String DEMO = "10000";
    private static final String TEST = "10001";

    /**
     * JUnit creates a new instance for each test, so this list only ever holds the IDs connected
     * by the current test.
     */
    private final List<Integer> repositories = new ArrayList<>();

    @AfterEach
    void reset() throws Exception {
        // deleteFiles=false leaves the repository folders in place, and the response status is not
        // checked here.
        for (int id : repositories) {
            TestHost.call("DELETE", "/rest/gitplugin/1.0/repository?id=" + id + "&deleteFiles=false&sync=true", "admin", null, null);
        }
        automation().clear();
        settings().setAutomationForJira(null);
        ((HostSystem) ComponentAccessor.getComponent(PluginAccessor.class)).setPluginEnabled(HostAutomation.KEY, true);
    }

    private static HostAutomation automation() throws Exception {
        // TestHost.get is called for the host it sets up, and its result is dropped. Only after
        // that is the component looked up.
        TestHost.get();
        return ComponentAccessor.getComponent(HostAutomation.class);
    }

    private static GlobalSettingsManager settings() throws Exception {
        TestHost.get();
        return ComponentAccessor.getOSGiComponentInstanceOfType(GlobalSettingsManager.class);
    }

    private int connect(File dir) throws Exception {
        // The folder path is pasted into the JSON as the origin, so it must contain no quotes or
        // backslashes. The display name is the folder's name.
        TestHost.Response created = TestHost.call("POST", "/rest/gitplugin/1.0/repository", "admin", "application/json",
                "{\"displayName\":\"" + dir.getName() + "\",\"origin\":\"" + dir + "\",\"global\":true}");
        assertEquals(200, created.status, created.body);
        repositories.add(new ObjectMapper().readTree(created.body).get("id").getIntValue());
        // Returns the ID that was just added at the end of the list.
        return repositories.get(repositories.size() - 1);
    }

    private static SingleGitManager manager(int id) {
        return ComponentAccessor.getOSGiComponentInstanceOfType(MultipleGitRepositoryManager.class).getSingleGitManager(id);
    }

    /** The work the licence holds back, as the reindex queue runs it. */
    private static void index(int id) throws Exception {
        // Because the indexer is called directly, the tests check the triggered runs right after
        // this method returns.
        ComponentAccessor.getOSGiComponentInstanceOfType(RevisionIndexUpdater.class)
                .updateIndexLocally("automation-test", manager(id), new ReindexProgressMonitor(), Locale.ENGLISH, 0, true, false);
    }

    private static TestHost.Response branchCreated(int repositoryId, String branch) throws Exception {
        // Only the repository ID and the branch name are sent. The branch does not have to exist
        // in the repository, as TEST-1-fix and cleanup show.
        return TestHost.call("PUT", "/rest/gitplugin/1.0/automation/branch-created", "admin", "application/json",
                "{\"repositoryId\":" + repositoryId + ",\"branchName\":\"" + branch + "\"}");
    }

    private static List<String> runs(HostAutomation automation) {
        // Each run becomes the rule name, whether the rule continued, and its issue keys, for
        // example all true [TEST-1].
        return automation.runs().stream().map(run -> run.rule.name + " " + run.result.isContinueRule() + " " + run.issueKeys())
                .collect(Collectors.toList());
    }

    @Test
    void indexingNewCommitsAndBranchesRunsTheCommitAndBranchTriggers() throws Exception {
        HostAutomation automation = automation();
        File dir = TestGit.repository();
        int id = connect(dir);
        assertEquals(Map.of(), automation.addRule("commits", "commit-created-trigger", "admin", List.of(), "{}"));
        assertEquals(Map.of(), automation.addRule("branches", "branch-created-trigger", "admin", List.of(), "{}"));
        // With the setting off, the hive factory yields no service, as the last test shows.
        settings().setAutomationForJira(true);

        index(id);
        // Indexing the existing history for the first time publishes no commit or branch events.
        assertEquals(List.of(), runs(automation), "the first indexing publishes nothing");

        String revision;
        try (Git git = Git.open(dir)) {
            git.checkout().setCreateBranch(true).setName("DEMO-2-login").call();
            Files.writeString(new File(dir, "c.txt").toPath(), "login");
            git.add().addFilepattern("c.txt").call();
            PersonIdent ann = new PersonIdent("Ann", "ann@example.com", new Date(System.currentTimeMillis() + 60_000), java.util.TimeZone.getDefault());
            // The branch name carries DEMO-2 and the message carries DEMO-1, so the two triggers
            // report different issues.
            revision = git.commit().setMessage("DEMO-1 Log in").setAuthor(ann).setCommitter(ann).call().getName();
        }
        index(id);

        // The runs are sorted, so the order in which the two triggers ran does not matter.
        assertEquals(List.of("branches true [DEMO-2]", "commits true [DEMO-1]"), runs(automation).stream().sorted().collect(Collectors.toList()));
        HostAutomation.Run commit = automation.runs().stream().filter(run -> run.rule.name.equals("commits")).findFirst().get();
        // The commit smart value is the plug-in's Commit model, and its hash is the new revision.
        assertEquals(revision, ((Commit) commit.smartValues.get("commit")).getHash());
        assertTrue(commit.smartValues.containsKey("properties"));
        HostAutomation.Run branch = automation.runs().stream().filter(run -> run.rule.name.equals("branches")).findFirst().get();
        assertEquals("DEMO-2-login", ((Branch) branch.smartValues.get("branch")).getName());
        // The last log line names the issue the branch rule ran on, ID 10001 for DEMO-2.
        assertEquals("ISSUE 10001 DEMO-2", branch.log.get(branch.log.size() - 1));
    }

    @Test
    void branchCreatedOverRestRunsTheRulesOfItsProjectsAsTheirActors() throws Exception {
        HostAutomation automation = automation();
        int id = connect(TestGit.repository());
        // There are three rules: one for every project, one limited to TEST, and one whose actor
        // is bob.
        automation.addRule("all", "branch-created-trigger", "admin", List.of(), "{}");
        automation.addRule("test only", "branch-created-trigger", "admin", List.of(TEST), "{}");
        automation.addRule("as bob", "branch-created-trigger", "bob", List.of(), "{}");

        // This test never turns the automation setting on, yet the REST call still runs the rules.
        assertEquals(200, branchCreated(id, "TEST-1-fix").status);
        // bob may not browse TEST: his rule goes on without the issue.
        assertEquals(List.of("all true [TEST-1]", "test only true [TEST-1]", "as bob true []"), runs(automation));

        automation.clear();
        automation.addRule("test only", "branch-created-trigger", "admin", List.of(TEST), "{}");
        automation.addRule("demo only", "branch-created-trigger", "admin", List.of(DEMO), "{}");
        // A branch without an issue key matches neither of the project-scoped rules.
        assertEquals(200, branchCreated(id, "cleanup").status);
        assertEquals(List.of(), runs(automation), "a branch without issue keys concerns no project");
        automation.addRule("all", "branch-created-trigger", "admin", List.of(), "{}");
        // A rule for all projects runs even without issues. It gets an empty key list and logs the
        // no-issues message with the branch name.
        assertEquals(200, branchCreated(id, "cleanup").status);
        assertEquals(List.of("all true []"), runs(automation));
        assertEquals(List.of("MESSAGE com.codebarrel.bbb.gp.configuration.automation.branch-trigger.debug.issues.none cleanup"),
                automation.runs().get(0).log);

        // An unknown repository ID gives 400 with its message. The run count stays at 1, the run
        // from the cleanup branch.
        TestHost.Response unknown = branchCreated(999, "DEMO-1-x");
        assertEquals(400, unknown.status);
        assertTrue(unknown.body.contains("There is no repository with the ID 999."), unknown.body);
        assertEquals(1, automation.runs().size());
    }

    @Test
    void pullRequestsRunTheTriggerOfTheirNewState() throws Exception {
        HostAutomation automation = automation();
        int id = connect(TestGit.repository());
        automation.addRule("created", "pull-request-created-trigger", "admin", List.of(), "{}");
        automation.addRule("merged", "pull-request-merged-trigger", "admin", List.of(), "{}");
        automation.addRule("declined", "pull-request-declined-trigger", "admin", List.of(), "{}");
        settings().setAutomationForJira(true);
        // getService returns the hive now that the setting is on and the add-on is enabled.
        AutomationTriggersHive hive = ComponentAccessor.getOSGiComponentInstanceOfType(AutomationTriggersHiveFactory.class).getService();

        long now = System.currentTimeMillis();
        // Each pair is a request state and the trigger state passed with it. MERGED leads to the
        // merged rule and CLOSED to the declined one.
        for (String[] change : new String[][] {{"OPEN", "PULL_REQ_CREATED"}, {"OPEN", "PULL_REQ_UPDATED"},
                {"MERGED", "PULL_REQ_UPDATED"}, {"CLOSED", "PULL_REQ_UPDATED"}, {"", "PULL_REQ_UPDATED"}}) {
            // Every round uses the same request 7 with the same title and branches; only the state
            // changes.
            hive.processMergeRequest(new MergeRequest("7", "DEMO-3 Search", "", "master", "DEMO-3-search", change[0], now, now, null, id, null),
                    manager(id), MergeRequestTriggerState.valueOf(change[1]));
        }
        // An open request that is not new and one without a state raise nothing.
        assertEquals(List.of("created true [DEMO-3]", "merged true [DEMO-3]", "declined true [DEMO-3]"), runs(automation));
        // Run 1 is the merged run, following the order of the runs asserted above.
        com.alnodex.jira.git.services.automation.model.PullRequest pullRequest =
                (com.alnodex.jira.git.services.automation.model.PullRequest) automation.runs().get(1).smartValues.get("pullRequest");
        assertEquals("DEMO-3-search", pullRequest.getSourceBranch().getName());
        assertEquals("master", pullRequest.getDestinationBranch().getName());
    }

    @Test
    void nothingRunsWithoutTheAddOnOrTheSetting() throws Exception {
        HostAutomation automation = automation();
        int id = connect(TestGit.repository());
        automation.addRule("all", "branch-created-trigger", "admin", List.of(), "{}");
        AutomationTriggersHiveFactory factory = ComponentAccessor.getOSGiComponentInstanceOfType(AutomationTriggersHiveFactory.class);
        // After reset the setting is null, and with the setting unset the factory has no service.
        assertNull(factory.getService(), "the setting is off");

        settings().setAutomationForJira(true);
        ((HostSystem) ComponentAccessor.getComponent(PluginAccessor.class)).setPluginEnabled(HostAutomation.KEY, false);
        assertNull(factory.getService(), "the add-on is disabled");
        assertEquals(200, branchCreated(id, "DEMO-1-x").status);
        assertEquals(List.of(), runs(automation));
    }
}
