package standin;

import org.eclipse.jgit.util.FS;
import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;

/**
 * A stand-in host for the tests of a test class, started on a free port with a fresh home folder
 * and stopped after the class, and a small HTTP client that logs in as a user of the host's data file.
 */
public final class TestHost {

    private static Host host;

    private TestHost() {
    }

    /** Stops the host after each test class, so that the next class starts on a fresh one. */
    public static final class PerTestClass implements AfterAllCallback {
        @Override
        public void afterAll(ExtensionContext context) {
            synchronized (TestHost.class) {
                if (host != null) {
                    host.stop();
                    host = null;
                }
            }
        }
    }

    public static synchronized Host get() throws Exception {
        if (host == null) {
            // The user home of the host machine (~/.ssh, ~/.gitconfig) is a fresh folder, not this machine's.
            FS.DETECTED.setUserHome(Files.createTempDirectory("user-home").toFile());
            host = new Host(Files.createTempDirectory("host-home").toFile(), "http://localhost");
            host.start(0);
            Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
            // The plug-in loads its repositories on its own thread after the start.
            while (get("/rest/gitplugin/1.0/user-profile/integration-pats", "admin").body.contains("\"areRepositoriesLoading\":true")) {
                Thread.sleep(100);
            }
        }
        return host;
    }

    /** The host services of the test host (audit records, the logged-in user of a thread). */
    public static HostServices services() throws Exception {
        return get().services;
    }

    /** The status and body of a request; user null means anonymous. */
    public static Response call(String method, String path, String user, String contentType, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + get().getPort() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setInstanceFollowRedirects(false);
        if (user != null) {
            connection.setRequestProperty("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        return new Response(status, text, connection.getHeaderField("Location"));
    }

    public static Response get(String path, String user) throws Exception {
        return call("GET", path, user, null, null);
    }

    /** A request with the given headers (e.g. Content-Type, Authorization, User-Agent) and body (null: none). */
    public static Response send(String method, String path, Map<String, String> headers, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + get().getPort() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setInstanceFollowRedirects(false);
        headers.forEach(connection::setRequestProperty);
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        return new Response(status, text, connection.getHeaderField("Location"));
    }

    public static final class Response {
        public final int status;
        public final String body;
        public final String location;

        Response(int status, String body, String location) {
            this.status = status;
            this.body = body;
            this.location = location;
        }
    }
}
