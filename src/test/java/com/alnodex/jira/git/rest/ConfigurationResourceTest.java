/*
 * Drives the configuration resource. The TSV export is read with its first line as the header,
 * rows are edited by column name, and the result is posted back as a multipart form. An import
 * that deletes repositories first answers with the list to confirm and no thread id. Resent with
 * confirmed-delete[] parts, it runs in the background, and importAndWait polls the progress
 * resource until it reports finished. Files that cannot be parsed are refused at once with 400,
 * while content that fails validation is reported in the progress.
 */
package com.alnodex.jira.git.rest;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.jupiter.api.Test;
import standin.TestForm;
import standin.TestGit;
import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Exporting every repository as TSV and importing an edited file in the background. */
class ConfigurationResourceTest {

    private static final String REST = "/rest/gitplugin/1.0";

    /**
     * Fails with the body as the message on any status but 200, then parses the body with the
     * Jackson 1 tree model.
     */
    private static JsonNode json(TestHost.Response response) throws Exception {
        assertEquals(200, response.status, response.body);
        return new ObjectMapper().readTree(response.body);
    }

    private static int connect(String name, File origin) throws Exception {
        return json(TestHost.call("POST", REST + "/repository", "admin", "application/json",
                "{\"displayName\":\"" + name + "\",\"origin\":\"" + origin + "\",\"global\":true}")).get("id").getIntValue();
    }

    /**
     * Returns null when the list has no repository with that id, which is how a deletion is
     * checked.
     */
    private static JsonNode repository(int id) throws Exception {
        for (JsonNode repository : json(TestHost.get(REST + "/repository", "admin")).get("repositories")) {
            if (repository.get("id").getIntValue() == id) {
                return repository;
            }
        }
        return null;
    }

    /** Imports the file with the confirmed deletions and answers the progress once the import has finished. */
    private static JsonNode importAndWait(String tsv, String... confirmed) throws Exception {
        // Form parts alternate name and value: one confirmed id gives file, tsv,
        // confirmed-delete[], id.
        String[] parts = new String[2 + 2 * confirmed.length];
        parts[0] = "file";
        parts[1] = tsv;
        for (int i = 0; i < confirmed.length; i++) {
            parts[2 + 2 * i] = "confirmed-delete[]";
            parts[3 + 2 * i] = confirmed[i];
        }
        JsonNode started = json(TestForm.send("POST", REST + "/configuration", "admin", parts));
        JsonNode progress = null;
        // At most 300 polls 100 ms apart, about 30 seconds. If the import never reports finished,
        // the last answer is returned as it is.
        for (int wait = 0; wait < 300 && (progress == null || !progress.get("finished").getBooleanValue()); wait++) {
            Thread.sleep(100);
            progress = json(TestHost.get(REST + "/configuration/progress?thread_id=" + started.get("threadId"), "admin"));
        }
        return progress;
    }

    @Test
    void exportsAndImportsAnEditedConfiguration() throws Exception {
        int changed = connect("to-rename", TestGit.repository());
        int deleted = connect("to-delete", TestGit.repository());
        TestHost.Response export = TestHost.get(REST + "/configuration", "admin");
        assertEquals(200, export.status, export.body);
        List<String> lines = Arrays.asList(export.body.split("\n"));
        // A limit of -1 keeps trailing empty cells, so each row has as many cells as the header.
        List<String> header = Arrays.asList(lines.get(0).split("\t", -1));
        assertEquals(List.of("id", "realRoot", "absoluteRoot", "origin"), header.subList(0, 4));

        // The edited file: one row changed, one marked for deletion, one new repository cloned into the home.
        StringBuilder tsv = new StringBuilder(lines.get(0)).append('\n');
        // Only the rows of the two repositories connected here are written; rows of any other
        // repository are skipped by the continue.
        for (String line : lines) {
            String[] cells = line.split("\t", -1);
            if (cells[0].equals(String.valueOf(changed))) {
                cells[header.indexOf("displayName")] = "renamed";
            } else if (cells[0].equals(String.valueOf(deleted))) {
                cells[header.indexOf("delete")] = "delete";
            } else {
                continue;
            }
            tsv.append(String.join("\t", cells)).append('\n');
        }
        // The new row leaves every cell empty, id included, except the cells set by column name
        // below; its relative root is made unique by nanoTime.
        String[] added = new String[header.size()];
        Arrays.fill(added, "");
        added[header.indexOf("realRoot")] = "imported-" + System.nanoTime();
        added[header.indexOf("absoluteRoot")] = "false";
        added[header.indexOf("origin")] = TestGit.bareRepository().getPath();
        added[header.indexOf("displayName")] = "imported";
        added[header.indexOf("enableFetches")] = "true";
        added[header.indexOf("projectMapping")] = "10000";
        tsv.append(String.join("\t", added)).append('\n');

        // Sent without confirmed-delete[] parts, the import answers with the repositories to
        // delete and no thread id, and applies nothing.
        JsonNode unconfirmed = json(TestForm.send("POST", REST + "/configuration", "admin", "file", tsv.toString()));
        assertEquals("[{\"id\":" + deleted + ",\"description\":\"to-delete\"}]", unconfirmed.get("reposToDelete").toString());
        assertNull(unconfirmed.get("threadId"));
        assertEquals("to-rename", repository(changed).get("displayName").getTextValue());

        // Resent with the deleted repository's id confirmed, the import runs in the background.
        JsonNode progress = importAndWait(tsv.toString(), String.valueOf(deleted));
        for (JsonNode entry : progress.get("progressEntries")) {
            assertFalse(entry.get("error").getBooleanValue(), progress.toString());
        }
        assertEquals("renamed", repository(changed).get("displayName").getTextValue());
        assertNull(repository(deleted));
        JsonNode imported = null;
        // The new repository is picked out of those listed for project key DEMO by a root that
        // ends in its realRoot cell.
        for (JsonNode repository : json(TestHost.get(REST + "/repository?projectKey=DEMO", "admin")).get("repositories")) {
            imported = repository.get("root").getTextValue().endsWith(added[header.indexOf("realRoot")]) ? repository : imported;
        }
        assertEquals("imported", imported.get("displayName").getTextValue());
        assertEquals("[10000]", imported.get("projectMappingIds").toString());
        // A HEAD file in that root shows the bare origin was cloned there.
        assertTrue(new File(imported.get("root").getTextValue(), "HEAD").isFile(), "cloned into the home");
    }

    @Test
    void refusesAMalformedConfiguration() throws Exception {
        String header = TestHost.get(REST + "/configuration", "admin").body.split("\n")[0] + "\n";
        // An id cell that is not an integer is reported with the number parse message for the
        // first data row.
        assertRefused(header + "x1\t/tmp\ttrue\n", "Parse exception at line 2: For input string: \"x1\"");
        assertRefused(header + "\t/tmp\tmaybe\n", "Parse exception at line 2: \"maybe\" corresponds to neither TRUE nor FALSE");
        assertRefused("name\tplace\nx\ty\n", "The header of the file is not valid.");

        // A well-formed file whose new row has no root folder changes nothing.
        JsonNode progress = importAndWait(header + "\t\t\t/no/such/folder\t\tnever\n");
        // This row has an empty root cell and origin /no/such/folder. It passes parsing but fails
        // validation, which is reported in the progress rather than as a 400.
        assertTrue(progress.toString().contains("Give the root folder of the new repository."), progress.toString());
        assertTrue(progress.toString().contains("The configuration is not valid."), progress.toString());
        // The text never from that row must appear nowhere in the repository list.
        assertFalse(TestHost.get(REST + "/repository", "admin").body.contains("\"never\""));
    }

    private static void assertRefused(String tsv, String message) throws Exception {
        TestHost.Response refused = TestForm.send("POST", REST + "/configuration", "admin", "file", tsv);
        assertEquals(400, refused.status, refused.body);
        assertEquals(message, new ObjectMapper().readTree(refused.body).get("message").getTextValue());
    }
}
