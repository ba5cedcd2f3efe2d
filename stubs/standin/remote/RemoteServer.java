/* Stand-in for a git hosting service (GitHub, GitLab, Gerrit, Azure DevOps, AWS CodeCommit): what the stand-in servers share. */
package standin.remote;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jgit.errors.RepositoryNotFoundException;
import org.eclipse.jgit.http.server.GitServlet;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A hosting service on localhost. Its repositories are the bare git repositories under one folder,
 * {@code <folder>/<owner>/<name>.git} (the owner a user, an organisation or a group path), read
 * anew on every call; its users and their tokens are given before the start; pull or merge
 * requests are created through its API and held in memory, their state following the branches
 * (merged once the head is in the base branch, closed when a branch is gone). The repositories are
 * served over git smart HTTP at {@code <url><owner>/<name>.git} to the users who can see them.
 */
public abstract class RemoteServer {

    protected static final ObjectMapper JSON = new ObjectMapper();

    protected final File folder;
    /** Accounts by token. */
    protected final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Integer> ids = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final Map<String, List<Pull>> pulls = new ConcurrentHashMap<>();
    private final List<String> names = new ArrayList<>();
    private final ThreadLocal<String> publicName = new ThreadLocal<>();
    private Server server;
    private String url;

    /** The HTTPS port of each public host name served here, for the CONNECT proxy of this JVM. */
    private static final Map<String, Integer> TUNNELS = new ConcurrentHashMap<>();
    private static ServerSocket proxy;

    protected RemoteServer(File folder) {
        this.folder = folder.getAbsoluteFile();
    }

    /** A user: who the token is, and the organisations or groups it belongs to besides its own. */
    public RemoteServer user(String login, String token, String... namespaces) {
        Set<String> all = new LinkedHashSet<>();
        all.add(login);
        all.addAll(Arrays.asList(namespaces));
        accounts.put(token, new Account(login, nextId.getAndIncrement(), all, false));
        return this;
    }

    /**
     * Also answers as the public service at these host names, over HTTPS (a self-signed
     * certificate) reached through the CONNECT proxy at {@link #proxyPort()}: the JVM's
     * {@code https.proxyHost}/{@code https.proxyPort} point clients that name a fixed host at it.
     */
    public RemoteServer as(String... hostNames) {
        names.addAll(Arrays.asList(hostNames));
        return this;
    }

    /** Serves on localhost at the port (0 picks a free one). */
    public RemoteServer start(int port) throws Exception {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        ServerConnector tls = names.isEmpty() ? null : tlsConnector();
        ServletContextHandler context = new ServletContextHandler();
        ServletHolder api = new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
                answer(new Call(req, res));
            }
        });
        for (String path : servedPaths()) {
            context.addServlet(api, path);
        }
        GitServlet git = new GitServlet() {
            @Override
            public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
                if (servesAll((HttpServletRequest) req)) {
                    answer(new Call((HttpServletRequest) req, (HttpServletResponse) res));
                    return;
                }
                Account account = account((HttpServletRequest) req);
                if (account == null) {
                    ((HttpServletResponse) res).setHeader("WWW-Authenticate", "Basic realm=\"git\"");
                    ((HttpServletResponse) res).sendError(401);
                    return;
                }
                req.setAttribute(Account.class.getName(), account);
                super.service(req, res);
            }
        };
        git.setRepositoryResolver((req, name) -> {
            String repository = gitRepository(req, name);
            Account account = (Account) req.getAttribute(Account.class.getName());
            if (!account.canSee(repository) || !new File(folder, repository + ".git").isDirectory()) {
                throw new RepositoryNotFoundException(name);
            }
            try {
                return open(repository);
            } catch (IOException e) {
                throw new RepositoryNotFoundException(name, e);
            }
        });
        git.setReceivePackFactory(null);
        context.addServlet(new ServletHolder(git), "/*");
        server.setHandler(context);
        server.start();
        url = "http://127.0.0.1:" + connector.getLocalPort() + "/";
        for (String name : names) {
            TUNNELS.put(name, tls.getLocalPort());
        }
        return this;
    }

    private ServerConnector tlsConnector() throws Exception {
        File keys = File.createTempFile("standin-remote", ".p12");
        keys.delete();
        keys.deleteOnExit();
        String names = this.names.stream().map(n -> "dns:" + n).collect(Collectors.joining(","));
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=" + this.names.get(0),
                "-ext", "SAN=" + names, "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "standin")
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        SslContextFactory.Server ssl = new SslContextFactory.Server();
        ssl.setKeyStorePath(keys.getPath());
        ssl.setKeyStorePassword("standin");
        HttpConfiguration https = new HttpConfiguration();
        https.addCustomizer(new SecureRequestCustomizer());
        ServerConnector tls = new ServerConnector(server, new SslConnectionFactory(ssl, "http/1.1"), new HttpConnectionFactory(https));
        tls.setHost("127.0.0.1");
        server.addConnector(tls);
        return tls;
    }

    /**
     * The port of this JVM's CONNECT proxy (started on first use): it tunnels {@code CONNECT
     * <name>:443} to the stand-in serving that public name, and refuses any other.
     */
    public static synchronized int proxyPort() throws IOException {
        if (proxy == null) {
            proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Thread accept = new Thread(() -> {
                while (true) {
                    try {
                        Socket client = proxy.accept();
                        new Thread(() -> tunnel(client), "standin-remote-tunnel").start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }, "standin-remote-proxy");
            accept.setDaemon(true);
            accept.start();
        }
        return proxy.getLocalPort();
    }

    private static void tunnel(Socket client) {
        try (Socket in = client) {
            StringBuilder head = new StringBuilder();
            for (int c; !head.toString().endsWith("\r\n\r\n") && (c = in.getInputStream().read()) >= 0; ) {
                head.append((char) c);
            }
            String[] request = head.toString().split("\\s+");
            Integer port = request.length > 1 && "CONNECT".equals(request[0]) && request[1].endsWith(":443")
                    ? TUNNELS.get(request[1].substring(0, request[1].length() - 4)) : null;
            if (port == null) {
                in.getOutputStream().write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            try (Socket out = new Socket(InetAddress.getLoopbackAddress(), port)) {
                in.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                Thread back = new Thread(() -> {
                    try {
                        out.getInputStream().transferTo(in.getOutputStream());
                        in.shutdownOutput();
                    } catch (IOException ignored) {
                        // the other side is gone
                    }
                }, "standin-remote-tunnel-back");
                back.start();
                in.getInputStream().transferTo(out.getOutputStream());
                out.shutdownOutput();
                back.join();
            }
        } catch (IOException | InterruptedException ignored) {
            // the connection is gone
        }
    }

    public void stop() throws Exception {
        names.forEach(TUNNELS::remove);
        server.stop();
    }

    /** The address of the service, ending in "/". */
    public String url() {
        return url;
    }

    /**
     * The address the current request came to: {@link #url()}, or {@code https://<name>/} for a
     * request to one of the public names.
     */
    protected String base() {
        String name = publicName.get();
        return name == null ? url : "https://" + name + "/";
    }

    /** Whether the request is for the API though outside {@link #servedPaths()} (e.g. any path of an API-only host). */
    protected boolean servesAll(HttpServletRequest req) {
        return false;
    }

    /** The repository "owner/name" that a git smart-HTTP path names. */
    protected String gitRepository(HttpServletRequest req, String name) {
        return name.replaceAll("\\.git$", "");
    }

    /** The servlet paths of the API and pages (the rest is git smart HTTP). */
    protected abstract List<String> servedPaths();

    /** Answers one call on the API or pages. */
    protected abstract void handle(Call call) throws Exception;

    private void answer(Call call) throws IOException {
        publicName.set(call.req.isSecure() ? call.req.getServerName() : null);
        try {
            handle(call);
        } catch (Refusal refusal) {
            call.send(refusal.status, refusal.body);
        } catch (Exception e) {
            call.send(500, Collections.singletonMap("message", String.valueOf(e)));
        } finally {
            publicName.remove();
        }
    }

    /** The account of the token the request carries (PRIVATE-TOKEN, Basic, Bearer or token). */
    protected Account account(HttpServletRequest req) {
        String token = req.getHeader("PRIVATE-TOKEN");
        String auth = req.getHeader("Authorization");
        if (token == null && auth != null && auth.startsWith("Basic ")) {
            String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            token = colon < 0 ? pair : colon == pair.length() - 1 ? pair.substring(0, colon) : pair.substring(colon + 1);
        } else if (token == null && auth != null && auth.indexOf(' ') > 0) {
            token = auth.substring(auth.indexOf(' ') + 1).trim();
        }
        return token == null ? null : accounts.get(token);
    }

    /** The repositories, "owner/name", sorted. */
    protected List<String> repositories() throws IOException {
        Path root = folder.toPath();
        try (Stream<Path> walk = Files.walk(root, 5)) {
            return walk.filter(p -> p.getFileName().toString().endsWith(".git") && Files.isDirectory(p.resolve("objects")))
                    .map(p -> root.relativize(p).toString().replace(File.separatorChar, '/'))
                    .map(p -> p.substring(0, p.length() - 4))
                    .sorted().collect(Collectors.toList());
        }
    }

    /** The repositories the account can see. */
    protected List<String> repositories(Account account) throws IOException {
        return repositories().stream().filter(account::canSee).collect(Collectors.toList());
    }

    /** The repository "owner/name" if it exists and the account can see it, else a 404 refusal. */
    protected String repository(Account account, String repository, String message) {
        if (account == null || !account.canSee(repository) || !new File(folder, repository + ".git").isDirectory()) {
            throw new Refusal(404, message);
        }
        return repository;
    }

    /** The repository's id, given on first sight. */
    protected int id(String repository) {
        return ids.computeIfAbsent(repository, r -> nextId.getAndIncrement());
    }

    /** The repository of an id, if there is one. */
    protected String repositoryOf(int id) {
        return ids.entrySet().stream().filter(e -> e.getValue() == id).map(Map.Entry::getKey).findFirst().orElse(null);
    }

    protected Repository open(String repository) throws IOException {
        return new FileRepositoryBuilder().setGitDir(new File(folder, repository + ".git")).setMustExist(true).build();
    }

    /** The branch HEAD names, or null when HEAD points nowhere. */
    protected static String defaultBranch(Repository git) throws IOException {
        Ref head = git.exactRef("HEAD");
        return head == null || !head.isSymbolic() || head.getObjectId() == null ? null
                : Repository.shortenRefName(head.getTarget().getName());
    }

    protected static ObjectId branch(Repository git, String name) throws IOException {
        Ref ref = git.exactRef("refs/heads/" + name);
        return ref == null ? null : ref.getObjectId();
    }

    /** Creates the branch at the commit; false when the branch exists or the commit does not. */
    protected static boolean createBranch(Repository git, String name, String revision) throws IOException {
        ObjectId commit = git.resolve(revision + "^{commit}");
        if (commit == null || branch(git, name) != null || !Repository.isValidRefName("refs/heads/" + name)) {
            return false;
        }
        RefUpdate update = git.updateRef("refs/heads/" + name);
        update.setNewObjectId(commit);
        update.setExpectedOldObjectId(ObjectId.zeroId());
        return update.update() == RefUpdate.Result.NEW;
    }

    /** Deletes the branch; false when there is none. */
    protected static boolean deleteBranch(Repository git, String name) throws IOException {
        if (branch(git, name) == null) {
            return false;
        }
        RefUpdate update = git.updateRef("refs/heads/" + name);
        update.setForceUpdate(true);
        RefUpdate.Result result = update.delete();
        return result == RefUpdate.Result.FORCED || result == RefUpdate.Result.FAST_FORWARD;
    }

    /**
     * Opens a pull request from {@code head} into {@code base}; refused (422) when a branch is
     * missing, when {@code head} has no commit that is not in {@code base}, or when one is open
     * already for the two.
     */
    protected synchronized Pull openPull(String repository, String head, String base, String title, String body, Account author)
            throws IOException {
        try (Repository git = open(repository)) {
            ObjectId headId = head == null ? null : branch(git, head);
            ObjectId baseId = base == null ? null : branch(git, base);
            if (headId == null || baseId == null) {
                throw new Refusal(422, (headId == null ? "head" : "base") + " branch not found");
            }
            if (pulls(repository).stream().anyMatch(p -> "open".equals(p.state()) && p.head.equals(head) && p.base.equals(base))) {
                throw new Refusal(422, "A pull request already exists for " + head);
            }
            Pull pull = new Pull(repository, pulls.computeIfAbsent(repository, r -> new ArrayList<>()).size() + 1,
                    nextId.getAndIncrement(), title, body, head, base, author.login);
            pull.baseSha = baseId.name();
            pull.headSha = headId.name();
            pull.commits = commits(git, pull);
            if (pull.commits.isEmpty()) {
                throw new Refusal(422, "No commits between " + base + " and " + head);
            }
            pulls.get(repository).add(pull);
            return pull;
        }
    }

    /** The pull requests of the repository, their state brought up to date with the branches. */
    protected synchronized List<Pull> pulls(String repository) throws IOException {
        List<Pull> all = pulls.getOrDefault(repository, Collections.emptyList());
        if (!all.isEmpty()) {
            try (Repository git = open(repository)) {
                for (Pull pull : all) {
                    refresh(git, pull);
                }
            }
        }
        return new ArrayList<>(all);
    }

    private static void refresh(Repository git, Pull pull) throws IOException {
        if (pull.merged > 0 || pull.closed > 0) {
            return;
        }
        ObjectId head = branch(git, pull.head);
        ObjectId base = branch(git, pull.base);
        long now = System.currentTimeMillis();
        if (head != null && !head.name().equals(pull.headSha)) {
            pull.headSha = head.name();
            pull.commits = commits(git, pull);
            pull.updated = now;
        }
        try (RevWalk walk = new RevWalk(git)) {
            if (base != null && walk.isMergedInto(walk.parseCommit(ObjectId.fromString(pull.headSha)), walk.parseCommit(base))) {
                pull.merged = now;
                pull.updated = now;
            } else if (head == null || base == null) {
                pull.closed = now;
                pull.updated = now;
            }
        }
    }

    /** The commits of the head not in the base as it was at the opening, oldest first. */
    private static List<String> commits(Repository git, Pull pull) throws IOException {
        List<String> commits = new ArrayList<>();
        try (RevWalk walk = new RevWalk(git)) {
            walk.markStart(walk.parseCommit(ObjectId.fromString(pull.headSha)));
            walk.markUninteresting(walk.parseCommit(ObjectId.fromString(pull.baseSha)));
            for (RevCommit commit : walk) {
                commits.add(0, commit.name());
            }
        }
        return commits;
    }

    /** The items of the page asked for ({@code page}, {@code per_page}); a Link header names the next one. */
    protected static <T> List<T> page(Call call, List<T> items, int defaultPerPage, int maxPerPage) {
        int perPage = Math.max(1, Math.min(maxPerPage, call.intParam("per_page", defaultPerPage)));
        int page = Math.max(1, call.intParam("page", 1));
        int from = Math.min(items.size(), (page - 1) * perPage);
        int to = Math.min(items.size(), from + perPage);
        if (to < items.size()) {
            StringBuilder next = new StringBuilder(call.req.getRequestURL()).append('?');
            call.req.getParameterMap().forEach((k, v) -> {
                if (!"page".equals(k) && !"per_page".equals(k)) {
                    next.append(k).append('=').append(encode(v[0])).append('&');
                }
            });
            next.append("per_page=").append(perPage).append("&page=").append(page + 1);
            call.res.setHeader("Link", "<" + next + ">; rel=\"next\"");
        }
        return items.subList(from, to);
    }

    protected static String encode(String s) {
        return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    protected static String iso(long millis) {
        return millis <= 0 ? null : Instant.ofEpochMilli(millis).toString();
    }

    protected static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** Who a token is: a user, or (GitHub) an app installation; sees the repositories of its namespaces. */
    public static class Account {
        final String login;
        final int id;
        final Set<String> namespaces;
        final boolean bot;

        Account(String login, int id, Set<String> namespaces, boolean bot) {
            this.login = login;
            this.id = id;
            this.namespaces = namespaces;
            this.bot = bot;
        }

        boolean canSee(String repository) {
            return namespaces.stream().anyMatch(ns -> repository.startsWith(ns + "/"));
        }
    }

    /** A pull or merge request. */
    protected static final class Pull {
        final String repository;
        final int number;
        final int id;
        final String title;
        final String body;
        final String head;
        final String base;
        final String author;
        final long created = System.currentTimeMillis();
        long updated = created;
        long merged;
        long closed;
        String headSha;
        String baseSha;
        List<String> commits;

        Pull(String repository, int number, int id, String title, String body, String head, String base, String author) {
            this.repository = repository;
            this.number = number;
            this.id = id;
            this.title = title;
            this.body = body;
            this.head = head;
            this.base = base;
            this.author = author;
        }

        /** open, closed or merged. */
        String state() {
            return merged > 0 ? "merged" : closed > 0 ? "closed" : "open";
        }
    }

    /** An answer other than success: the status and a JSON message. */
    protected static class Refusal extends RuntimeException {
        final int status;
        final Object body;

        Refusal(int status, String message) {
            this(status, (Object) Collections.singletonMap("message", message));
        }

        Refusal(int status, Object body) {
            super(String.valueOf(body));
            this.status = status;
            this.body = body;
        }
    }

    /** One request on the API or pages. */
    protected static final class Call {
        final HttpServletRequest req;
        final HttpServletResponse res;
        final String method;
        /** The path below the context, without leading "/". */
        final String path;
        private JsonNode body;

        Call(HttpServletRequest req, HttpServletResponse res) {
            this.req = req;
            this.res = res;
            this.method = req.getMethod();
            String uri = req.getRequestURI();
            this.path = uri.replaceFirst("^/+", "");
        }

        String param(String name) {
            return req.getParameter(name);
        }

        int intParam(String name, int fallback) {
            String value = param(name);
            return value == null || !value.matches("\\d+") ? fallback : Integer.parseInt(value);
        }

        /** The JSON body (an empty object when there is none). */
        JsonNode body() throws IOException {
            if (body == null) {
                byte[] bytes = req.getInputStream().readAllBytes();
                body = bytes.length == 0 ? JSON.createObjectNode() : JSON.readTree(bytes);
            }
            return body;
        }

        String text(String field) throws IOException {
            JsonNode node = body().get(field);
            return node == null || node.isNull() ? param(field) : node.asText();
        }

        void send(int status, Object answer) throws IOException {
            res.setStatus(status);
            if (answer != null) {
                res.setContentType("application/json; charset=utf-8");
                res.getOutputStream().write(JSON.writeValueAsBytes(answer));
            }
        }
    }
}
