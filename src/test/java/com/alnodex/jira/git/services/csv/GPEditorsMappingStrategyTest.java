package com.alnodex.jira.git.services.csv;

import au.com.bytecode.opencsv.CSVReader;

import com.alnodex.jira.git.services.integration.IntegrationType;
import com.alnodex.jira.git.services.props.ImportedGitProperties;

import java.io.StringReader;
import java.util.List;

import org.junit.jupiter.api.Test;
import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** The TSV rows of a configuration import, read by header name into repository properties. */
class GPEditorsMappingStrategyTest {

    private static List<ImportedGitProperties> parse(String tsv) {
        return new CsvToBean<ImportedGitProperties>().parse(new GPEditorsMappingStrategy(), new CSVReader(new StringReader(tsv), '\t'));
    }

    @Test
    void readsTypedCellsAndEmptyCellsAsNothing() {
        List<ImportedGitProperties> rows = parse("id\tdisplayName\tenableFetches\tmaxMinsToCommitEmail\tgithubAppId\tintegrationType\tprojectMapping\n"
                + "\tnew one\tTRUE\t\t\t\t10000, 10001\n"
                + "7\t\tfalse\t30\t12345678901\tfilespace\tALL\n");

        ImportedGitProperties created = rows.get(0);
        assertNull(created.getId());
        assertEquals("new one", created.getDisplayName());
        assertEquals(true, created.getEnableFetches());
        assertNull(created.getMaxMinsToCommitEmail());
        assertNull(created.getIntegrationType());
        assertEquals(List.of(10000L, 10001L), created.getMappedProjectIds());

        ImportedGitProperties updated = rows.get(1);
        assertEquals(7, updated.getId());
        assertNull(updated.getDisplayName());
        assertEquals(false, updated.getEnableFetches());
        assertEquals(30, updated.getMaxMinsToCommitEmail());
        assertEquals(12345678901L, updated.getGithubAppId());
        assertEquals(IntegrationType.FILESPACE, updated.getIntegrationType());
        assertEquals(true, updated.isGlobal());
    }

    @Test
    void namesTheLineOfACellThatIsNotItsType() throws Exception {
        TestHost.get();
        String header = "id\tenableFetches\tintegrationType\n";
        assertEquals("Parse exception at line 3: For input string: \"seven\"",
                assertThrows(CsvToBeanParseException.class, () -> parse(header + "1\t\t\nseven\t\t\n")).getAdvice());
        assertEquals("Parse exception at line 2: \"yes\" corresponds to neither TRUE nor FALSE",
                assertThrows(CsvToBeanParseException.class, () -> parse(header + "1\tyes\t\n")).getAdvice());
        assertEquals("Parse exception at line 2: nowhere is not a known integration type.",
                assertThrows(CsvToBeanParseException.class, () -> parse(header + "1\t\tnowhere\n")).getAdvice());
    }
}
