/*
 * Tests the SSH key pages in two ways. Over HTTP through TestHost, the add and list pages answer
 * with the licence message, while the key format and passphrase checks still report their field
 * errors. The command methods are tested by making actions with TestActions and running them
 * directly. Results are read back through KeyManager, the raw ActiveObjects rows and
 * MultipleGitRepositoryManager links. Each test logs in as admin first and afterwards logs out and
 * clears the servlet request, so the multipart request set by the upload test does not reach the
 * next test.
 */
package com.alnodex.jira.git.action.key;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.component.ComponentAccessor;
import com.alnodex.jira.git.ao.dao.SshKeyView;
import com.alnodex.jira.git.ao.model.SshKeyEntry;
import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.ssh.KeyManager;
import com.alnodex.jira.git.services.ssh.TestKeys;
import com.alnodex.jira.git.utils.EncryptedString;
import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.TestActions;
import standin.TestHost;
import webwork.action.ServletActionContext;
import webwork.multipart.MultiPartRequestWrapper;

import javax.servlet.http.HttpServletRequest;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HexFormat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The SSH key pages. Their commands sit behind the licence check of the actions' validation: over
 * HTTP the host shows the licence message (and the key checks that run beside it); the work behind
 * the check is run by calling the command methods of actions made as the host makes them.
 */
class SshKeyActionsTest {

    /**
     * Template that the listing test renders with a ViewSshKeysAction to check the visible table.
     */
    private static final String VIEW = "templates/plugins/git/views/GIJViewSshKeys.vm";

    /**
     * Looked up again before each test, after the host is in place; used to count, add, fetch and
     * find keys.
     */
    private KeyManager keys;

    @BeforeEach
    void logIn() throws Exception {
        // Called before the login and the component lookup so the host exists for them; its return
        // value is not needed here.
        TestHost.get();
        TestActions.logIn("admin");
        keys = ComponentAccessor.getOSGiComponentInstanceOfType(KeyManager.class);
    }

    @AfterEach
    void logOut() throws Exception {
        TestActions.logIn(null);
        // The upload test installs a MultiPartRequestWrapper here; clearing it keeps that request
        // from leaking into later tests.
        ServletActionContext.setRequest(null);
    }

    @Test
    void theLicenceCheckRefusesTheKeyPages() throws Exception {
        // Counted first so the test can prove the refused POST stored nothing.
        int before = keys.getSshList().size();
        // The key is a valid unencrypted PKCS#8 RSA key with an empty passphrase, so only the
        // licence refusal can keep it out of the list.
        TestHost.Response add = TestHost.call("POST", "/secure/GIJAddSshKey.jspa", "admin",
                "application/x-www-form-urlencoded", form("k", TestKeys.pkcs8(TestKeys.rsa()), ""));
        assertTrue(add.body.contains("There is no licence for the Git plug-in."), add.body);
        assertEquals(before, keys.getSshList().size());
        TestHost.Response view = TestHost.get("/secure/GIJViewSshKeys.jspa", "admin");
        assertTrue(view.body.contains("There is no licence for the Git plug-in."), view.body);
        // No table in the body means the key list itself was not rendered.
        assertFalse(view.body.contains("<table>"), view.body);
    }

    @Test
    void refusesMalformedKeysAndWrongPassphrases() throws Exception {
        String encrypted = TestKeys.openSsh(TestKeys.rsa(), "secret");
        // Errors appear as "field: message". Garbage text fails the format check, and an empty key
        // asks for a key. An encrypted key with no passphrase asks for one, and a wrong passphrase
        // is named. The right passphrase leaves no passPhrase error at all.
        assertTrue(addOverHttp("not a key", "").contains("privateKey: The private key has a wrong format."));
        assertTrue(addOverHttp("", "").contains("privateKey: Give a private key."));
        assertTrue(addOverHttp(encrypted, "").contains("passPhrase: The key is protected by a passphrase. Give the passphrase."));
        assertTrue(addOverHttp(encrypted, "wrong").contains("passPhrase: Wrong passphrase."));
        assertFalse(addOverHttp(encrypted, "secret").contains("passPhrase:"));
    }

    @Test
    void addsAKeyGivenAsTextAndStoresItEncrypted() throws Exception {
        String key = TestKeys.pkcs8(TestKeys.rsa());
        AddSshKeyAction action = TestActions.create(AddSshKeyAction.class);
        action.setKeyName("text key");
        action.setKeySource(key);

        // "none" plus a redirect back to the list page is how a successful add ends.
        assertEquals("none", TestActions.execute(action));
        assertEquals("GIJViewSshKeys.jspa", action.getRedirectUrl());
        SshKeyView stored = find("text key");
        // The raw row is read through ActiveObjects to see the stored column. It must not hold the
        // PEM marker text, yet decrypting it must return the exact key. With no passphrase given,
        // the passphrase column stays null.
        SshKeyEntry row = ComponentAccessor.getOSGiComponentInstanceOfType(ActiveObjects.class).get(SshKeyEntry.class, stored.getID());
        assertFalse(row.getEPrivateKey().contains("PRIVATE KEY"), row.getEPrivateKey());
        assertEquals(key, stored.getEncryptedPrivateKey().decrypt());
        assertNull(row.getEPassPhrase());
    }

    @Test
    void addsAnUploadedKeyWithItsPassphrase(@TempDir Path dir) throws Exception {
        String key = TestKeys.openSsh(TestKeys.rsa(), "secret");
        File file = Files.writeString(dir.resolve("id_rsa"), key).toFile();
        // The key comes only from the uploaded file under the "keyFile" name; keySource is never
        // set on this action.
        ServletActionContext.setRequest(new MultiPartRequestWrapper(request(), Collections.singletonMap("keyFile", file)));
        AddSshKeyAction action = TestActions.create(AddSshKeyAction.class);
        action.setKeyName("uploaded key");
        action.setPassPhrase("secret");

        assertEquals("none", TestActions.execute(action));
        SshKeyView stored = find("uploaded key");
        assertEquals(key, stored.getEncryptedPrivateKey().decrypt());
        assertEquals("secret", stored.getEncryptedPassPhrase().decrypt());
        // get() returns the stored form, which must not contain the plain passphrase even though
        // decrypt() returns it.
        assertFalse(stored.getEncryptedPassPhrase().get().contains("secret"));
    }

    @Test
    void listsTheKeysWithFingerprintsAndTheirRepositories(@TempDir Path dir) throws Exception {
        String key = TestKeys.openSsh(TestKeys.rsa(), "secret");
        // Added straight through KeyManager with an encrypted passphrase, which skips the action
        // and its licence check.
        int keyId = keys.addSshKey("listed key", EncryptedString.make(key),
                EncryptedString.make("secret")).getID();
        int repoId = repository(dir, "listed-repo");
        ComponentAccessor.getOSGiComponentInstanceOfType(MultipleGitRepositoryManager.class)
                .linkSshKeyAndRepositories(keyId, Collections.singleton(repoId));
        ViewSshKeysAction action = TestActions.create(ViewSshKeysAction.class);

        assertEquals("success", TestActions.execute(action));
        String page = TestActions.render(VIEW, action);
        // Expected fingerprint: the MD5 digest of the key text's UTF-8 bytes, written as lowercase
        // two-digit hex joined by colons; bytes 0x0a and 0xff give "0a:ff".
        String fingerprint = HexFormat.ofDelimiter(":").formatHex(
                MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8)));
        // (?s) lets .* cross line breaks, and \s* allows whitespace between cells. The row must
        // show the name, the fingerprint, nine asterisks in place of the passphrase, and the
        // linked repository followed by <br>.
        assertTrue(page.matches("(?s).*<td>listed key</td>\\s*<td>" + fingerprint + "</td>\\s*<td>\\*{9}</td>\\s*<td>listed-repo<br></td>.*"), page);
        assertFalse(page.contains("PRIVATE KEY"), page);
    }

    @Test
    void associatesAKeyWithRepositoriesAndUnlinksThem(@TempDir Path dir) throws Exception {
        int keyId = keys.addSshKey("associated key", EncryptedString.make(TestKeys.pkcs8(TestKeys.rsa())),
                EncryptedString.NULL).getID();
        int repoId = repository(dir, "associated-repo");
        AssociateSshKeyAction form = TestActions.create(AssociateSshKeyAction.class);
        form.setKeyId(keyId);
        // The form's default step returns "input" and lists the new repository as not yet linked
        // to this key.
        assertEquals("input", form.doDefault());
        assertTrue(form.getKey().getRepositories().stream().anyMatch(r -> r.getId() == repoId && !r.isLinked()));

        AssociateSshKeyAction link = TestActions.create(AssociateSshKeyAction.class);
        link.setKeyId(keyId);
        // Linking takes the chosen repository ids as an array; afterwards the repository reports
        // this key's id.
        link.setMappedProjectsIdsArr(new Integer[]{repoId});
        assertEquals("none", TestActions.execute(link));
        assertEquals(keyId, sshKeyOf(repoId));

        AssociateSshKeyAction unlink = TestActions.create(AssociateSshKeyAction.class);
        // No ids are set on this action, so executing it leaves the key with no repositories and
        // removes the earlier link.
        unlink.setKeyId(keyId);
        assertEquals("none", TestActions.execute(unlink));
        assertNull(sshKeyOf(repoId));
    }

    @Test
    void deletesAKeyAndClearsItsRepositories(@TempDir Path dir) throws Exception {
        int keyId = keys.addSshKey("deleted key", EncryptedString.make(TestKeys.pkcs8(TestKeys.rsa())),
                EncryptedString.NULL).getID();
        int repoId = repository(dir, "deleted-key-repo");
        ComponentAccessor.getOSGiComponentInstanceOfType(MultipleGitRepositoryManager.class)
                .linkSshKeyAndRepositories(keyId, Collections.singleton(repoId));
        DeleteSshKeyAction action = TestActions.create(DeleteSshKeyAction.class);
        action.setKeyId(keyId);

        // Deleting the key also clears the key id on the repository that was linked to it.
        assertEquals("none", TestActions.execute(action));
        assertNull(keys.getKey(keyId));
        assertNull(sshKeyOf(repoId));
        DeleteSshKeyAction again = TestActions.create(DeleteSshKeyAction.class);
        again.setKeyId(keyId);
        // A second delete of the same id stops at the default step with "error" and a "does not
        // exist" message.
        assertEquals("error", again.doDefault());
        assertTrue(again.getErrorMessages().contains("The SSH key does not exist."));
    }

    private static String addOverHttp(String key, String passphrase) throws Exception {
        return TestHost.call("POST", "/secure/GIJAddSshKey.jspa", "admin", "application/x-www-form-urlencoded",
                form("refused", key, passphrase)).body;
    }

    /**
     * Each value is URL-encoded so the key's line breaks and any '+' or '=' characters survive the
     * form body.
     */
    private static String form(String name, String key, String passphrase) {
        return "keyName=" + URLEncoder.encode(name, StandardCharsets.UTF_8)
                + "&keySource=" + URLEncoder.encode(key, StandardCharsets.UTF_8)
                + "&passPhrase=" + URLEncoder.encode(passphrase, StandardCharsets.UTF_8);
    }

    private SshKeyView find(String name) {
        // Returns the first key with that name; throws NoSuchElementException when none matches.
        return keys.getSshList().stream().filter(k -> name.equals(k.getKeyName())).findFirst().orElseThrow();
    }

    /**
     * Null when no key is linked to the repository.
     */
    private static Integer sshKeyOf(int repoId) {
        return ComponentAccessor.getOSGiComponentInstanceOfType(MultipleGitRepositoryManager.class)
                .getSingleGitManager(repoId).getSshKeyId();
    }

    /** A repository on this machine, connected over the REST API. */
    private static int repository(Path dir, String name) throws Exception {
        // One commit is made so the repository has a HEAD before it is registered.
        try (Git git = Git.init().setDirectory(dir.resolve(name).toFile()).call()) {
            git.commit().setMessage("DEMO-1 first").setAuthor("A", "a@example.com").setCommitter("A", "a@example.com").call();
        }
        // Registered as a global repository whose origin is the local folder, through the
        // plug-in's REST resource.
        TestHost.Response created = TestHost.call("POST", "/rest/gitplugin/1.0/repository", "admin", "application/json",
                "{\"displayName\":\"" + name + "\",\"origin\":\"" + dir.resolve(name) + "\",\"global\":true}");
        assertEquals(200, created.status, created.body);
        // Takes the digits after a leading {"id": in the body; {"id":12,"displayName":...} gives
        // 12. If the body does not start that way, the text is left unchanged and parseInt throws.
        return Integer.parseInt(created.body.replaceFirst("(?s)^\\{\"id\":(\\d+),.*", "$1"));
    }

    /** The host's request under the multipart wrapper: nothing of it is read but the files. */
    private static HttpServletRequest request() {
        // Every method of this proxy returns null; only the wrapper's file map is used by the
        // upload test.
        return (HttpServletRequest) Proxy.newProxyInstance(SshKeyActionsTest.class.getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) -> null);
    }
}
