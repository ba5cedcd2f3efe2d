/*
 * Connects, disables, enables and deletes repositories over the REST API, and compares the host's
 * audit records against the expected actions. Counting the records before each step and reading
 * only those added since keeps out entries from earlier tests. Matching on the repository's name
 * keeps out records for other repositories. The second part turns the created and removed switches
 * off through the global settings and turns both back on in finally, so later tests see them on.
 */
package com.alnodex.jira.git.services.audit;

import com.atlassian.audit.entity.AuditAttribute;
import com.atlassian.audit.entity.AuditEvent;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.TestHost;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Repository changes made over HTTP reach the host's audit service as the audit switches say. */
class AuditManagerImplTest {

    private static final String REST = "/rest/gitplugin/1.0";
    private static final String JSON = "application/json";

    @TempDir
    File folder;

    /**
     * Creates a git repository with one empty DEMO-1 commit in the temporary folder and connects
     * it as global over REST. The ID is read from the JSON response, and path with asInt yields 0
     * if the response has no id.
     */
    private int connect(String name) throws Exception {
        File dir = new File(folder, name);
        try (Git git = Git.init().setDirectory(dir).call()) {
            git.commit().setMessage("DEMO-1 audited").setAllowEmpty(true).call();
        }
        TestHost.Response created = TestHost.call("POST", REST + "/repository", "admin", JSON,
                "{\"displayName\":\"" + name + "\",\"origin\":\"" + dir.getPath() + "\",\"global\":true}");
        assertEquals(200, created.status, created.body);
        return new ObjectMapper().readTree(created.body).path("id").asInt();
    }

    private static void delete(int id) throws Exception {
        // deleteFiles=false leaves the folder on disk. sync=true is passed because the audit
        // checks that follow read the removal record right away.
        assertEquals(200, TestHost.call("DELETE", REST + "/repository?id=" + id + "&deleteFiles=false&sync=true", "admin", null, null).status);
    }

    /**
     * Action and attributes of the records since the given count that name the repository, but for
     * the record of the reindex queued on connecting, which comes when the queue runs it.
     */
    private static List<String> auditedSince(int count, String name) throws Exception {
        // The records stay in order, so a sublist from count holds exactly those added since count
        // was read.
        List<AuditEvent> records = TestHost.services().auditRecords();
        // Each record becomes its action, then every changed value as from->to run together, then
        // the list of attribute names, for example Repository enable state updated
        // true->false[Repository URL, Display name, Field name].
        return records.subList(count, records.size()).stream()
                .filter(e -> e.getExtraAttributes().stream().anyMatch(a -> a.getValue().equals(name)))
                .filter(e -> !e.getType().getAction().equals("Repository re-indexed"))
                .map(e -> e.getType().getAction() + " " + e.getChangedValues().stream().map(v -> v.getFrom() + "->" + v.getTo()).collect(Collectors.joining())
                        + e.getExtraAttributes().stream().map(AuditAttribute::getName).collect(Collectors.toList()))
                .collect(Collectors.toList());
    }

    @Test
    void recordsRepositoryChangesAsTheSwitchesSay() throws Exception {
        // The count taken before connecting marks where this test's records begin.
        int audited = TestHost.services().auditRecords().size();
        int id = connect("audited-repo");
        assertEquals(200, TestHost.call("PUT", REST + "/repository/" + id + "/disable?disable=true", "admin", JSON, "").status);
        assertEquals(200, TestHost.call("PUT", REST + "/repository/" + id + "/disable?disable=false", "admin", JSON, "").status);
        delete(id);
        // Disabling is recorded as true->false and enabling as false->true. The delete adds one
        // more true->false before the removal record, five records in all.
        assertEquals(List.of(
                "Repository created [Repository URL, Display name]",
                "Repository enable state updated true->false[Repository URL, Display name, Field name]",
                "Repository enable state updated false->true[Repository URL, Display name, Field name]",
                "Repository enable state updated true->false[Repository URL, Display name, Field name]",
                "Repository removed [Repository URL, Display name, Repository folder removed]"), auditedSince(audited, "audited-repo"));

        // Counting again skips the records from the first part.
        audited = TestHost.services().auditRecords().size();
        try {
            TestHost.call("POST", REST + "/global-settings", "admin", JSON,
                    "{\"auditLogSettings\":{\"enabledRepositoryConnectionCreated\":false,\"enabledRepositoryConnectionRemoved\":false}}");
            delete(connect("unaudited-repo"));
        } finally {
            TestHost.call("POST", REST + "/global-settings", "admin", JSON,
                    "{\"auditLogSettings\":{\"enabledRepositoryConnectionCreated\":true,\"enabledRepositoryConnectionRemoved\":true}}");
        }
        // With both switches off, only the disable that comes with the delete is recorded.
        assertEquals(List.of("Repository enable state updated true->false[Repository URL, Display name, Field name]"),
                auditedSince(audited, "unaudited-repo"));
    }
}
