/* Stand-in for a remote git server reached over SSH (Apache MINA sshd in-process), for tests and tries by hand. */
package standin;

import org.apache.sshd.common.config.keys.AuthorizedKeyEntry;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.config.keys.PublicKeyEntryResolver;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.pubkey.KeySetPublickeyAuthenticator;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.UploadPack;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.PublicKey;
import java.util.Collection;

/**
 * An SSH server on a localhost port that lets the holders of the given public keys fetch the
 * repositories under a folder ({@code git-upload-pack '/name.git'}). Its host key is made at start.
 */
public final class SshGitServer implements AutoCloseable {

    private final SshServer sshd = SshServer.setUpDefaultServer();

    public SshGitServer(File root, Collection<PublicKey> authorized) throws IOException {
        sshd.setHost("localhost");
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPublickeyAuthenticator(new KeySetPublickeyAuthenticator("authorized", authorized));
        sshd.setCommandFactory((channel, command) -> new UploadPackCommand(root, command));
        sshd.start();
    }

    public int getPort() {
        return sshd.getPort();
    }

    /** The line of a known_hosts file that names this server and its host key. */
    public String knownHostsLine() throws Exception {
        StringBuilder line = new StringBuilder("[localhost]:" + getPort() + " ");
        PublicKey key = sshd.getKeyPairProvider().loadKeys(null).iterator().next().getPublic();
        return PublicKeyEntry.appendPublicKeyEntry(line, key).toString();
    }

    @Override
    public void close() throws IOException {
        sshd.stop(true);
    }

    /** Args: the folder of the repositories, the file of the authorized public keys. */
    public static void main(String[] args) throws Exception {
        SshGitServer server = new SshGitServer(new File(args[0]), PublicKeyEntry.resolvePublicKeyEntries(null,
                AuthorizedKeyEntry.readAuthorizedKeys(Paths.get(args[1])), PublicKeyEntryResolver.FAILING));
        System.out.println("SSH git server on port " + server.getPort());
        System.out.println(server.knownHostsLine());
        Thread.currentThread().join();
    }

    /** {@code git-upload-pack '<path>'}: the repository at the path under the root, served by JGit. */
    private static final class UploadPackCommand implements Command, Runnable {
        private final File root;
        private final String command;
        private InputStream in;
        private OutputStream out;
        private OutputStream err;
        private ExitCallback exit;

        UploadPackCommand(File root, String command) {
            this.root = root;
            this.command = command;
        }

        @Override
        public void setInputStream(InputStream in) {
            this.in = in;
        }

        @Override
        public void setOutputStream(OutputStream out) {
            this.out = out;
        }

        @Override
        public void setErrorStream(OutputStream err) {
            this.err = err;
        }

        @Override
        public void setExitCallback(ExitCallback exit) {
            this.exit = exit;
        }

        @Override
        public void start(ChannelSession channel, Environment env) {
            new Thread(this, "ssh-upload-pack").start();
        }

        @Override
        public void run() {
            int status = 0;
            try {
                if (!command.startsWith("git-upload-pack ")) {
                    throw new IOException("Not allowed: " + command);
                }
                String path = command.substring("git-upload-pack ".length()).replace("'", "");
                File dir = new File(root, path);
                if (!new File(dir, "objects").isDirectory()) {
                    throw new IOException("No repository at " + path);
                }
                try (Repository repository = new FileRepositoryBuilder().setGitDir(dir).setMustExist(true).build()) {
                    new UploadPack(repository).upload(in, out, err);
                }
            } catch (Exception e) {
                status = 1;
                try {
                    err.write((e.getMessage() + "\n").getBytes(StandardCharsets.UTF_8));
                    err.flush();
                } catch (IOException ignored) {
                    // the client is gone
                }
            } finally {
                try {
                    out.flush();
                } catch (IOException ignored) {
                    // the client is gone
                }
                exit.onExit(status);
            }
        }

        @Override
        public void destroy(ChannelSession channel) {
        }
    }
}
