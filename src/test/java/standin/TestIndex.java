package standin;

import com.alnodex.jira.git.services.gitmanager.MultipleGitRepositoryManager;
import com.alnodex.jira.git.services.indexer.revisions.ReindexProgressMonitor;
import com.alnodex.jira.git.services.indexer.revisions.RevisionIndexUpdater;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;
import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

/**
 * For the tests of what indexing does to issues and people: a repository connected over HTTP, its
 * commits indexed as the reindex queue runs the indexer behind the licence check, and the mails the
 * host's mail queue wrote to {@code <home>/mail}.
 */
public final class TestIndex {

    private static final List<Integer> connected = new ArrayList<>();

    private TestIndex() {
    }

    /** Connects the folder as a repository (JSON properties added to origin and name) and answers its id. */
    public static int connect(File folder, String properties) throws Exception {
        TestHost.Response created = TestHost.call("POST", "/rest/gitplugin/1.0/repository", "admin", "application/json",
                "{\"displayName\":\"" + folder.getName() + "\",\"origin\":\"" + folder + "\"," + properties + "}");
        if (created.status != 200) {
            throw new IllegalStateException(created.body);
        }
        int id = new ObjectMapper().readTree(created.body).get("id").getIntValue();
        connected.add(id);
        return id;
    }

    /** Removes the repositories connected so far (their folders stay), so that other tests do not see them. */
    public static void disconnectAll() throws Exception {
        for (int id : connected) {
            TestHost.call("DELETE", "/rest/gitplugin/1.0/repository?id=" + id + "&deleteFiles=false&sync=true", "admin", null, null);
        }
        connected.clear();
    }

    /** Indexes the repository's new commits, running the commit processors (the work the licence holds back). */
    public static void index(int id) throws Exception {
        ComponentAccessor.getOSGiComponentInstanceOfType(RevisionIndexUpdater.class).updateIndexLocally("test",
                ComponentAccessor.getOSGiComponentInstanceOfType(MultipleGitRepositoryManager.class).getSingleGitManager(id),
                new ReindexProgressMonitor(), Locale.ENGLISH, 0, true, false);
    }

    /**
     * A commit by the host user (e-mail {@code <user>@example.com}) dated a second ahead, so that it
     * is newer than a repository connected just before.
     */
    public static RevCommit commit(Git git, String user, String message) throws Exception {
        return commit(git, user, message, new Date(System.currentTimeMillis() + 1000));
    }

    public static RevCommit commit(Git git, String user, String message, Date date) throws Exception {
        PersonIdent person = new PersonIdent(user, user + "@example.com", date, TimeZone.getTimeZone("UTC"));
        return git.commit().setMessage(message).setAllowEmpty(true).setAuthor(person).setCommitter(person).call();
    }

    /** The names of the mails sent so far. */
    public static Set<String> mails() throws Exception {
        String[] names = mailFolder().list();
        return new HashSet<>(names == null ? List.of() : Arrays.asList(names));
    }

    /** The mails sent since {@link #mails()} answered the names. */
    public static List<Mail> mailsSince(Set<String> before) throws Exception {
        List<Mail> mails = new ArrayList<>();
        for (String name : mails()) {
            if (!before.contains(name)) {
                try (InputStream in = new FileInputStream(new File(mailFolder(), name))) {
                    mails.add(new Mail(new MimeMessage(null, in)));
                }
            }
        }
        return mails;
    }

    /** A sent mail: its recipient, subject and (HTML) text. */
    public static final class Mail {
        public final String to;
        public final String subject;
        public final String body;

        Mail(MimeMessage message) throws Exception {
            to = message.getRecipients(Message.RecipientType.TO)[0].toString();
            subject = message.getSubject();
            Object content = message.getContent();
            body = content instanceof Multipart ? ((Multipart) content).getBodyPart(0).getContent().toString() : content.toString();
        }

        @Override
        public String toString() {
            return to + ": " + subject;
        }
    }

    private static File mailFolder() throws Exception {
        TestHost.get();
        return new File(ComponentAccessor.getComponent(JiraHome.class).getHomePath(), "mail");
    }
}
