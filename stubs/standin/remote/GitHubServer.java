/* Stand-in for GitHub (GitHub Enterprise Server): its REST API v3, GraphQL search and app pages, only what the plug-in calls. */
package standin.remote;

import com.fasterxml.jackson.databind.JsonNode;

import javax.crypto.Mac;
import javax.servlet.http.HttpServletRequest;
import javax.crypto.spec.SecretKeySpec;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.jgit.lib.Repository;

/**
 * GitHub Enterprise Server on localhost: REST under {@code /api/v3/}, GraphQL at
 * {@code /api/graphql}, and the two pages of the app flow: {@code POST
 * /organizations/<org>/settings/apps/new} registers an app from a manifest and sends the browser
 * back with a code, {@code /apps/<slug>/installations/new} installs it on its organisation. Apps
 * and installations live in memory; their events go to the app's webhook, signed with its secret.
 * Users authenticate with a token (Basic, {@code token} or {@code Bearer}), apps with an RS256 JWT
 * of the key they were given, installations with the access tokens made for them.
 */
public class GitHubServer extends RemoteServer {

    private static final Pattern SEARCH = Pattern.compile("search\\((.*?)\\)\\s*\\{", Pattern.DOTALL);
    private static final Pattern PR_FIELDS = Pattern.compile("on PullRequest\\s*\\{([^}]*)}");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, App> codes = new ConcurrentHashMap<>();
    private final Map<Integer, App> apps = new ConcurrentHashMap<>();
    private final Map<Integer, Installation> installations = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger(1000);

    public GitHubServer(File folder) {
        super(folder);
    }

    /**
     * {@code GitHubServer <port> <folder> <login>:<token>[:<org>,<org>...] ...}; with
     * {@code -Dremote.public=true} also as api.github.com and github.com (see {@link #as}).
     */
    public static void main(String[] args) throws Exception {
        GitHubServer server = new GitHubServer(new File(args[1]));
        for (String user : Arrays.asList(args).subList(2, args.length)) {
            String[] parts = user.split(":");
            server.user(parts[0], parts[1], parts.length > 2 ? parts[2].split(",") : new String[0]);
        }
        if (Boolean.getBoolean("remote.public")) {
            server.as("api.github.com", "github.com");
        }
        server.start(Integer.parseInt(args[0]));
        System.out.println("GitHub stand-in on " + server.url() + " serving " + server.folder
                + (Boolean.getBoolean("remote.public") ? "; api.github.com through the proxy on port " + proxyPort() : ""));
    }

    @Override
    protected List<String> servedPaths() {
        return Arrays.asList("/api/*", "/organizations/*", "/apps/*");
    }

    @Override
    protected boolean servesAll(HttpServletRequest req) {
        return "api.github.com".equals(req.getServerName());
    }

    /** Where the REST API is for the current request: {@code <url>api/v3/}, or https://api.github.com/ for the public names. */
    private String api() {
        return base().equals(url()) ? url() + "api/v3/" : "https://api.github.com/";
    }

    /** Where the pages and repositories are for the current request: {@code <url>}, or https://github.com/. */
    private String web() {
        return base().equals(url()) ? url() : "https://github.com/";
    }

    @Override
    protected void handle(Call call) throws Exception {
        String path = !servesAll(call.req) ? call.path : "graphql".equals(call.path) ? "api/graphql" : "api/v3/" + call.path;
        List<String> p = Arrays.stream(path.split("/")).map(s -> URLDecoder.decode(s, StandardCharsets.UTF_8))
                .collect(Collectors.toList());
        if (path.startsWith("organizations/") && p.size() == 5 && "POST".equals(call.method)) {
            registerApp(call, p.get(1));
        } else if (path.startsWith("apps/") && p.size() == 4 && "new".equals(p.get(3))) {
            install(call, p.get(1));
        } else if ("api/graphql".equals(path) && "POST".equals(call.method)) {
            graphql(call, user(call));
        } else if (path.startsWith("api/v3/")) {
            rest(call, call.method + " " + String.join("/", p.subList(2, p.size())), p.subList(2, p.size()));
        } else {
            throw new Refusal(404, "Not Found");
        }
    }

    private void rest(Call call, String route, List<String> p) throws Exception {
        if ("GET meta".equals(route)) {
            call.send(200, map("installed_version", "3.9.0", "verifiable_password_authentication", false));
        } else if (route.matches("POST app-manifests/[^/]+/conversions")) {
            App app = codes.remove(p.get(1));
            if (app == null) {
                throw new Refusal(404, "Not Found");
            }
            call.send(201, app.json(true));
        } else if (route.startsWith("POST app/") || route.startsWith("PUT app/") || route.startsWith("DELETE app/")) {
            installation(call, route, appOf(call), p);
        } else if ("GET user".equals(route)) {
            Account account = user(call);
            if (account.bot) {
                throw new Refusal(403, "Resource not accessible by integration");
            }
            call.send(200, map("login", account.login, "id", account.id, "type", "User"));
        } else if ("GET user/repos".equals(route)) {
            call.send(200, repositories(page(call, repositories(user(call)), 30, 100)));
        } else if (route.matches("GET (orgs|users)/[^/]+/repos")) {
            Account account = user(call);
            String owner = p.get(1);
            if (!new File(folder, owner).isDirectory() && accounts.values().stream().noneMatch(a -> a.namespaces.contains(owner))) {
                throw new Refusal(404, "Not Found");
            }
            List<String> owned = repositories(account).stream().filter(r -> r.startsWith(owner + "/")).collect(Collectors.toList());
            call.send(200, repositories(page(call, owned, 30, 100)));
        } else if ("GET installation/repositories".equals(route)) {
            Account account = user(call);
            if (!account.bot) {
                throw new Refusal(403, "Resource not accessible by personal access token");
            }
            List<String> all = repositories(account);
            call.send(200, map("total_count", all.size(), "repository_selection", "all", "repositories",
                    repositories(page(call, all, 30, 100))));
        } else if (route.matches("\\w+ repos/[^/]+/[^/]+(/.*)?")) {
            String repository = repository(user(call), p.get(1) + "/" + p.get(2), "Not Found");
            repo(call, repository, call.method + " " + String.join("/", p.subList(3, p.size())), p.subList(3, p.size()));
        } else {
            throw new Refusal(404, "Not Found");
        }
    }

    private void repo(Call call, String repository, String route, List<String> p) throws Exception {
        try (Repository git = open(repository)) {
            if ("GET ".equals(route)) {
                call.send(200, repository(repository));
            } else if ("POST git/refs".equals(route)) {
                String ref = call.text("ref");
                String sha = call.text("sha");
                if (ref == null || !ref.startsWith("refs/heads/") || sha == null
                        || !createBranch(git, ref.substring("refs/heads/".length()), sha)) {
                    throw new Refusal(422, branch(git, String.valueOf(ref).replaceFirst("^refs/heads/", "")) != null
                            ? "Reference already exists" : "Object does not exist");
                }
                call.send(201, map("ref", ref, "object", map("type", "commit", "sha", sha)));
            } else if (route.startsWith("DELETE git/refs/heads/")) {
                if (!deleteBranch(git, String.join("/", p.subList(3, p.size())))) {
                    throw new Refusal(422, "Reference does not exist");
                }
                call.send(204, null);
            } else if ("GET pulls".equals(route)) {
                String state = call.param("state") == null ? "open" : call.param("state");
                Comparator<Pull> order = Comparator.comparingLong(pull -> "updated".equals(call.param("sort")) ? pull.updated : pull.created);
                List<Pull> pulls = pulls(repository).stream()
                        .filter(pull -> "all".equals(state) || state.equals("open".equals(pull.state()) ? "open" : "closed"))
                        .sorted("asc".equals(call.param("direction")) ? order : order.reversed())
                        .collect(Collectors.toList());
                call.send(200, page(call, pulls, 30, 100).stream().map(this::pull).collect(Collectors.toList()));
            } else if ("POST pulls".equals(route)) {
                Pull pull = openPull(repository, call.text("head"), call.text("base"), call.text("title"), call.text("body"), user(call));
                call.send(201, pull(pull));
            } else if (route.matches("GET pulls/\\d+(/commits)?")) {
                Pull pull = pulls(repository).stream().filter(pr -> pr.number == Integer.parseInt(p.get(1))).findFirst()
                        .orElseThrow(() -> new Refusal(404, "Not Found"));
                call.send(200, p.size() == 2 ? pull(pull) : page(call, pull.commits, 250, 250).stream()
                        .map(sha -> map("sha", sha, "url", api() + "repos/" + repository + "/commits/" + sha))
                        .collect(Collectors.toList()));
            } else if (route.matches("GET collaborators/[^/]+/permission")) {
                Account other = accounts.values().stream().filter(a -> !a.bot && a.login.equals(p.get(1))).findFirst()
                        .orElseThrow(() -> new Refusal(404, p.get(1) + " is not a user"));
                String permission = repository.startsWith(other.login + "/") ? "admin" : other.canSee(repository) ? "write" : "none";
                call.send(200, map("permission", permission, "user", map("login", other.login, "id", other.id)));
            } else {
                throw new Refusal(404, "Not Found");
            }
        }
    }

    /** The search of pull requests by {@code repo:<owner>/<name> is:pr updated:><date>}, with the fields asked for. */
    private void graphql(Call call, Account account) throws IOException {
        String query = call.text("query");
        Matcher search = SEARCH.matcher(query);
        Matcher fields = PR_FIELDS.matcher(query);
        if (!search.find() || !fields.find()) {
            throw new Refusal(200, map("errors", List.of(map("message", "Only a search of pull requests is served here"))));
        }
        String args = search.group(1);
        String terms = argument(args, "query", "");
        String repository = argument(terms, "repo", null);
        String since = argument(terms, "updated:>", null);
        if (repository == null || !terms.contains("is:pr") || !account.canSee(repository) || !new File(folder, repository + ".git").isDirectory()) {
            call.send(200, map("errors", List.of(map("type", "INVALID", "message", "The listed users and repositories cannot be "
                    + "searched either because the resources do not exist or you do not have permission to view them."))));
            return;
        }
        long after = since == null ? 0 : Instant.parse(since).toEpochMilli();
        List<Pull> found = pulls(repository).stream().filter(pull -> seconds(pull.updated) > after)
                .sorted(Comparator.comparingLong((Pull pull) -> pull.updated).reversed()).collect(Collectors.toList());
        String cursor = argument(args, "after", null);
        int from = cursor == null ? 0 : Integer.parseInt(new String(Base64.getDecoder().decode(cursor), StandardCharsets.UTF_8).substring(7));
        int to = Math.min(found.size(), from + Integer.parseInt(argument(args, "first", "10")));
        List<Object> edges = new ArrayList<>();
        for (int i = from; i < to; i++) {
            Map<String, Object> node = map();
            for (String field : fields.group(1).trim().split("\\s+")) {
                node.put(field, field(found.get(i), field));
            }
            edges.add(map("node", node, "cursor", cursor(i + 1)));
        }
        call.send(200, map("data", map("search", map("edges", edges,
                "pageInfo", map("endCursor", to > from ? cursor(to) : null, "hasNextPage", to < found.size())))));
    }

    private Object field(Pull pull, String field) {
        switch (field) {
            case "number": return pull.number;
            case "title": return pull.title;
            case "bodyText": return pull.body;
            case "baseRefName": return pull.base;
            case "headRefName": return pull.head;
            case "state": return pull.state().toUpperCase();
            case "createdAt": return date(pull.created);
            case "updatedAt": return date(pull.updated);
            case "mergedAt": return date(pull.merged);
            case "closedAt": return date(Math.max(pull.closed, pull.merged));
            case "url": return web() + pull.repository + "/pull/" + pull.number;
            default: throw new Refusal(200, map("errors", List.of(map("message", "Field '" + field + "' doesn't exist on type 'PullRequest'"))));
        }
    }

    /** A search argument: {@code name: "value"}, {@code name: 5} or, in the search terms, {@code name:value}. */
    private static String argument(String text, String name, String fallback) {
        Matcher m = Pattern.compile("(?:^|[\\s,(])" + Pattern.quote(name) + (name.endsWith(">") ? "" : ":")
                + "\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^\\s,)]+)").matcher(text);
        return !m.find() ? fallback : m.group(2) != null ? m.group(2).replace("\\\"", "\"") : m.group(1);
    }

    private static String cursor(int index) {
        return Base64.getEncoder().encodeToString(("cursor:" + index).getBytes(StandardCharsets.UTF_8));
    }

    /** POST of the manifest form: the app is registered, the browser goes back to its redirect URL with a code. */
    private void registerApp(Call call, String org) throws Exception {
        Account account = account(call.req);
        if (account == null || account.bot || !account.namespaces.contains(org)) {
            throw new Refusal(404, "Not Found");
        }
        JsonNode manifest = JSON.readTree(call.param("manifest"));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        App app = new App(ids.getAndIncrement(), manifest, org, generator.generateKeyPair());
        apps.put(app.id, app);
        String code = token(20);
        codes.put(code, app);
        call.res.sendRedirect(manifest.path("redirect_url").asText() + "?code=" + code + "&state=" + encode(call.param("state")));
    }

    /** The installation page: the app is installed on its organisation, and the browser goes to its setup URL. */
    private void install(Call call, String slug) throws IOException {
        App app = apps.values().stream().filter(a -> a.slug.equals(slug)).findFirst().orElseThrow(() -> new Refusal(404, "Not Found"));
        Account account = account(call.req);
        if (account == null || account.bot || !account.namespaces.contains(app.owner)) {
            throw new Refusal(404, "Not Found");
        }
        Installation installation = new Installation(ids.getAndIncrement(), app);
        installations.put(installation.id, installation);
        List<Object> repositories = repositories().stream().filter(r -> r.startsWith(app.owner + "/"))
                .map(r -> map("id", id(r), "name", r.substring(r.lastIndexOf('/') + 1), "full_name", r, "private", true))
                .collect(Collectors.toList());
        deliver(installation, "created", account.login, "User", repositories);
        call.res.sendRedirect(app.setupUrl + "?installation_id=" + installation.id + "&setup_action=install");
    }

    /** The calls of an app on its installations: access tokens, suspension, removal. */
    private void installation(Call call, String route, App app, List<String> p) throws IOException {
        Installation installation = p.size() > 2 && p.get(2).matches("\\d+") ? installations.get(Integer.parseInt(p.get(2))) : null;
        if (installation == null || installation.app != app) {
            throw new Refusal(404, "Not Found");
        }
        String bot = app.slug + "[bot]";
        if (route.matches("POST app/installations/\\d+/access_tokens")) {
            if (installation.suspended) {
                throw new Refusal(403, "This installation has been suspended");
            }
            String token = "ghs_" + token(18);
            accounts.put(token, new Account(bot, installation.id, Set.of(app.owner), true));
            installation.tokens.add(token);
            call.send(201, map("token", token, "expires_at", date(System.currentTimeMillis() + 3600_000L), "repository_selection", "all"));
        } else if (route.matches("(PUT|DELETE) app/installations/\\d+/suspended")) {
            installation.suspended = "PUT".equals(call.method);
            deliver(installation, installation.suspended ? "suspend" : "unsuspend", bot, "Bot", null);
            call.send(204, null);
        } else if (route.matches("DELETE app/installations/\\d+")) {
            installations.remove(installation.id);
            installation.tokens.forEach(accounts::remove);
            deliver(installation, "deleted", bot, "Bot", null);
            call.send(204, null);
        } else {
            throw new Refusal(404, "Not Found");
        }
    }

    /** The app whose RS256 JWT the request carries (issuer the app id, not expired, signed with its key). */
    private App appOf(Call call) {
        String auth = String.valueOf(call.req.getHeader("Authorization"));
        String[] jwt = auth.startsWith("Bearer ") ? auth.substring(7).split("\\.") : new String[0];
        try {
            JsonNode claims = JSON.readTree(Base64.getUrlDecoder().decode(jwt[1]));
            App app = apps.get(claims.path("iss").asInt());
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(app.publicKey);
            signature.update((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.UTF_8));
            if (signature.verify(Base64.getUrlDecoder().decode(jwt[2])) && claims.path("exp").asLong() > Instant.now().getEpochSecond()) {
                return app;
            }
        } catch (Exception e) {
            // refused below
        }
        throw new Refusal(401, "A JSON web token could not be decoded");
    }

    /** The account of the request's token; 401 without one, 403 for a suspended installation's. */
    private Account user(Call call) {
        Account account = account(call.req);
        if (account == null) {
            throw new Refusal(401, call.req.getHeader("Authorization") == null ? "Requires authentication" : "Bad credentials");
        }
        if (account.bot && installations.get(account.id).suspended) {
            throw new Refusal(403, "This installation has been suspended");
        }
        return account;
    }

    /** Sends an {@code installation} event to the app's webhook, signed as GitHub signs them. */
    private void deliver(Installation installation, String action, String sender, String senderType, List<Object> repositories)
            throws IOException {
        App app = installation.app;
        Map<String, Object> who = map("login", sender, "type", senderType, "html_url", web() + sender);
        Map<String, Object> payload = map("action", action, "installation", map("id", installation.id, "app_id", app.id,
                "account", map("login", app.owner, "type", "Organization"), "html_url", web() + "organizations/" + app.owner
                        + "/settings/installations/" + installation.id, "suspended_by", installation.suspended ? who : null),
                "sender", who);
        if (repositories != null) {
            payload.put("repositories", repositories);
        }
        byte[] body = JSON.writeValueAsBytes(payload);
        HttpURLConnection c = (HttpURLConnection) new URL(app.hookUrl).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("X-GitHub-Event", "installation");
        c.setRequestProperty("X-Hub-Signature", "sha1=" + hmac("HmacSHA1", app.webhookSecret, body));
        c.setRequestProperty("X-Hub-Signature-256", "sha256=" + hmac("HmacSHA256", app.webhookSecret, body));
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        c.getResponseCode();
        c.disconnect();
    }

    private static String hmac(String algorithm, String secret, byte[] body) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), algorithm));
            return HexFormat.of().formatHex(mac.doFinal(body));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private List<Object> repositories(List<String> repositories) throws IOException {
        List<Object> list = new ArrayList<>();
        for (String repository : repositories) {
            list.add(repository(repository));
        }
        return list;
    }

    private Map<String, Object> repository(String repository) throws IOException {
        String owner = repository.substring(0, repository.lastIndexOf('/'));
        File description = new File(folder, repository + ".git/description");
        String text = description.isFile() ? Files.readString(description.toPath()).trim() : "";
        try (Repository git = open(repository)) {
            return map("id", id(repository), "name", repository.substring(owner.length() + 1), "full_name", repository,
                    "owner", map("login", owner, "type", accounts.values().stream().anyMatch(a -> a.login.equals(owner)) ? "User" : "Organization"),
                    "private", true, "description", text.isEmpty() || text.startsWith("Unnamed repository") ? null : text,
                    "url", api() + "repos/" + repository, "html_url", web() + repository,
                    "clone_url", web() + repository + ".git", "ssh_url", "git@" + URI.create(web()).getHost() + ":" + repository + ".git",
                    "default_branch", defaultBranch(git));
        }
    }

    private Map<String, Object> pull(Pull pull) {
        return map("id", pull.id, "number", pull.number, "state", "open".equals(pull.state()) ? "open" : "closed",
                "title", pull.title, "body", pull.body, "user", map("login", pull.author),
                "created_at", date(pull.created), "updated_at", date(pull.updated),
                "closed_at", date(Math.max(pull.closed, pull.merged)), "merged_at", date(pull.merged),
                "url", api() + "repos/" + pull.repository + "/pulls/" + pull.number,
                "html_url", web() + pull.repository + "/pull/" + pull.number,
                "head", map("ref", pull.head, "sha", pull.headSha), "base", map("ref", pull.base, "sha", pull.baseSha));
    }

    /** GitHub's dates: ISO 8601 to the second. */
    private static String date(long millis) {
        return millis <= 0 ? null : Instant.ofEpochMilli(millis).truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private static long seconds(long millis) {
        return millis / 1000 * 1000;
    }

    private static String token(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        return HexFormat.of().formatHex(random);
    }

    /** An app registered from a manifest, with its key pair and secrets. */
    private final class App {
        final int id;
        final String name;
        final String slug;
        final String owner;
        final String hookUrl;
        final String redirectUrl;
        final String setupUrl;
        final String clientId = "Iv1." + token(8);
        final String clientSecret = token(20);
        final String webhookSecret = token(20);
        final String pem;
        final PublicKey publicKey;
        final JsonNode manifest;

        App(int id, JsonNode manifest, String owner, KeyPair keys) {
            this.id = id;
            this.manifest = manifest;
            this.name = manifest.path("name").asText();
            this.slug = name.toLowerCase().replaceAll("[^a-z0-9]+", "-");
            this.owner = owner;
            this.hookUrl = manifest.path("hook_attributes").path("url").asText();
            this.redirectUrl = manifest.path("redirect_url").asText();
            this.setupUrl = manifest.path("setup_url").asText();
            this.publicKey = keys.getPublic();
            this.pem = "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
                    .encodeToString(keys.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n";
        }

        Map<String, Object> json(boolean secrets) {
            Map<String, Object> json = map("id", id, "slug", slug, "name", name, "owner", map("login", owner, "type", "Organization"),
                    "description", manifest.path("description").asText(), "external_url", manifest.path("url").asText(),
                    "html_url", web() + "apps/" + slug, "permissions", manifest.path("default_permissions"),
                    "events", manifest.path("default_events"));
            if (secrets) {
                json.putAll(map("client_id", clientId, "client_secret", clientSecret, "webhook_secret", webhookSecret, "pem", pem));
            }
            return json;
        }
    }

    /** An installation of an app on its organisation (all its repositories). */
    private static final class Installation {
        final int id;
        final App app;
        final List<String> tokens = Collections.synchronizedList(new ArrayList<>());
        volatile boolean suspended;

        Installation(int id, App app) {
            this.id = id;
            this.app = app;
        }
    }
}
