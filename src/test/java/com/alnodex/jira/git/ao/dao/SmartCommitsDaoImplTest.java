/*
 * Tests the smart-commit DAO against a real H2 ActiveObjects store made in a fresh temporary
 * folder for each test. The single test walks commits through registering, ignoring, processing
 * with errors and unregistering, reading each state back through the DAO.
 */
package com.alnodex.jira.git.ao.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alnodex.jira.git.ao.model.SCRegistration;
import com.alnodex.jira.git.ao.model.SCRegistrationError;
import com.alnodex.jira.git.jiraservices.cluster.ClusterLockManager;
import com.atlassian.beehive.ClusterLock;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.H2ActiveObjects;

class SmartCommitsDaoImplTest {

    @TempDir
    Path home;

    private H2ActiveObjects ao;
    private SmartCommitsDaoImpl dao;

    @BeforeEach
    void setUp() {
        // The database files sit under the JUnit temporary folder, so every test starts from an
        // empty schema.
        ao = new H2ActiveObjects(home.resolve("ao").toString());
        // Both tables must exist before the DAO is used, because processed commits get error rows
        // that point back to their registration.
        ao.migrate(SCRegistration.class, SCRegistrationError.class);
        // Every lock name the DAO asks for is backed by this one in-process lock, so its locked
        // sections run one at a time without a cluster.
        ReentrantLock lock = new ReentrantLock();
        dao = new SmartCommitsDaoImpl(ao, new ClusterLockManager(name -> new ClusterLock() {
            @Override
            public void lock() {
                lock.lock();
            }

            @Override
            public void unlock() {
                lock.unlock();
            }
        }));
    }

    @AfterEach
    void tearDown() {
        // Closing the store releases the H2 files so JUnit can delete the temporary folder.
        ao.close();
    }

    @Test
    void commitsAreRegisteredProcessedWithErrorsAndUnregistered() {
        dao.registerCommit("abc", 100, 1);
        // The same arguments are registered twice, yet the list checked below holds "abc" only
        // once.
        dao.registerCommit("abc", 100, 1);
        dao.ignoreCommit("def", 200, 1);

        assertEquals(Arrays.asList("abc"), dao.getUnprocessedCommits().stream()
                .map(SCRegistration::getRevision).collect(Collectors.toList()));
        assertEquals(SCRegistration.Result.IGNORED, dao.getSmartCommit("def", 200).getResult());

        // Two error messages are passed; with both flags true the stored result becomes
        // DETECTED_AND_ERROR, and the commit leaves the unprocessed list.
        dao.markCommitProcessed(dao.getSmartCommit("abc", 100), true, true, new String[] {"no such issue", "no permission"});

        SCRegistration processed = dao.getSmartCommit("abc", 100);
        assertEquals(SCRegistration.Result.DETECTED_AND_ERROR, processed.getResult());
        assertEquals(0, dao.getUnprocessedCommits().size());
        // The errors are sorted first, so the check does not depend on the order they come back
        // in.
        assertEquals(Arrays.asList("no permission", "no such issue"), Arrays.stream(processed.getErrors())
                .map(SCRegistrationError::getError).sorted().collect(Collectors.toList()));
        assertEquals(processed.getID(), processed.getErrors()[0].getRegistration().getID());

        dao.unregisterCommit("abc", 100);
        assertNull(dao.getSmartCommit("abc", 100));
    }
}
