/* Stand-in for Azure DevOps (the cloud service and Azure DevOps Server): its REST API for profiles, accounts, collections, git repositories, refs and pull requests, only what the plug-in calls. */
package standin.remote;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;

/**
 * Azure DevOps on localhost. Repositories are {@code <folder>/<organisation>/<project>/<name>.git};
 * an organisation (a collection on a server) is seen by the users it is given to. Users
 * authenticate with HTTP Basic, a personal access token as the password (any user name) or their
 * password. The API is every path holding {@code /_apis/}: the profile and accounts of the user
 * (as app.vssps.visualstudio.com), {@code /_apis/projectcollections} and, per organisation,
 * {@code <org>/_apis/git/repositories[/<id>/refs|pullRequests...]}; repositories are cloned at
 * {@code <org>/<project>/_git/<name>}. Ids are name-based UUIDs; pull requests live in memory.
 */
public class AzureDevOpsServer extends RemoteServer {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'0000Z'").withZone(ZoneOffset.UTC);

    public AzureDevOpsServer(File folder) {
        super(folder);
    }

    /**
     * {@code AzureDevOpsServer <port> <folder> <login>:<token>[:<org>,<org>...] ...}; with
     * {@code -Dremote.public=true} also as dev.azure.com and app.vssps.visualstudio.com (see {@link #as}).
     */
    public static void main(String[] args) throws Exception {
        AzureDevOpsServer server = new AzureDevOpsServer(new File(args[1]));
        for (String user : Arrays.asList(args).subList(2, args.length)) {
            String[] parts = user.split(":");
            server.user(parts[0], parts[1], parts.length > 2 ? parts[2].split(",") : new String[0]);
        }
        if (Boolean.getBoolean("remote.public")) {
            server.as("dev.azure.com", "app.vssps.visualstudio.com");
        }
        server.start(Integer.parseInt(args[0]));
        System.out.println("Azure DevOps stand-in on " + server.url() + " serving " + server.folder
                + (Boolean.getBoolean("remote.public") ? "; dev.azure.com through the proxy on port " + proxyPort() : ""));
    }

    @Override
    protected List<String> servedPaths() {
        return Collections.emptyList();
    }

    @Override
    protected boolean servesAll(HttpServletRequest req) {
        return req.getRequestURI().contains("/_apis/");
    }

    @Override
    protected String gitRepository(HttpServletRequest req, String name) {
        return name.replaceFirst("/_git/", "/");
    }

    @Override
    protected void handle(Call call) throws Exception {
        Account account = account(call.req);
        if (account == null) {
            call.res.setHeader("WWW-Authenticate", "Basic realm=\"Azure DevOps\"");
            throw new Refusal(401, "TF400813: The user is not authorized to access this resource.");
        }
        List<String> p = Arrays.stream(call.path.split("/")).map(s -> URLDecoder.decode(s, StandardCharsets.UTF_8))
                .collect(Collectors.toList());
        String route = call.method + " " + String.join("/", p);
        if ("GET _apis/profile/profiles/me".equals(route)) {
            // The profile carries only an id, a display name and a public alias, with both ids
            // derived from the login, whereas Azure DevOps also returns fields such as the email
            // address.
            call.send(200, map("id", uuid("user:" + account.login), "displayName", account.login, "publicAlias", uuid("user:" + account.login)));
        } else if ("GET _apis/Accounts".equals(route)) {
            if (!uuid("user:" + account.login).equals(call.param("memberId"))) {
                throw new Refusal(403, "TF14045: The identity does not have permission to list these accounts.");
            }
            list(call, organisations(account).stream().map(org -> map("accountId", uuid(org), "accountName", org,
                    "accountUri", base() + org + "/")).collect(Collectors.toList()));
        } else if ("GET _apis/projectcollections".equals(route)) {
            list(call, organisations(account).stream().map(org -> map("id", uuid(org), "name", org,
                    "url", base() + "_apis/projectCollections/" + uuid(org))).collect(Collectors.toList()));
        } else if (p.size() >= 4 && "_apis".equals(p.get(1)) && "git".equals(p.get(2)) && "repositories".equals(p.get(3))
                && organisations(account).contains(p.get(0))) {
            git(call, account, p.get(0), p.subList(4, p.size()));
        } else {
            throw new Refusal(404, "The resource cannot be found.");
        }
    }

    private void git(Call call, Account account, String org, List<String> p) throws Exception {
        if (p.isEmpty() && "GET".equals(call.method)) {
            List<Object> repositories = new ArrayList<>();
            for (String repository : repositories(account)) {
                if (repository.startsWith(org + "/") && repository.split("/").length == 3) {
                    repositories.add(repository(repository));
                }
            }
            list(call, repositories);
            return;
        }
        String repository = repositories(account).stream().filter(r -> r.startsWith(org + "/") && !p.isEmpty()
                && (uuid(r).equals(p.get(0)) || r.endsWith("/" + p.get(0)))).findFirst()
                .orElseThrow(() -> new Refusal(404, "TF401019: The Git repository with name or identifier " + p.get(0) + " does not exist."));
        String route = call.method + " " + String.join("/", p.subList(1, p.size()));
        if ("GET ".equals(route)) {
            call.send(200, repository(repository));
        } else if ("POST refs".equals(route)) {
            refs(call, repository);
        } else if ("GET pullRequests".equals(route)) {
            String status = call.param("status");
            // With no status given, pull requests of every state are listed here, whereas Azure
            // DevOps lists only active ones when no status criterion is set.
            List<Object> pulls = pulls(repository).stream().filter(pull -> status == null || "all".equalsIgnoreCase(status)
                    || status.equalsIgnoreCase(status(pull))).sorted(Comparator.comparingInt((Pull pull) -> pull.number).reversed())
                    .map(this::pullRequest).collect(Collectors.toList());
            int skip = Math.min(pulls.size(), call.intParam("$skip", 0));
            list(call, pulls.subList(skip, Math.min(pulls.size(), skip + call.intParam("$top", 101))));
        } else if ("POST pullRequests".equals(route)) {
            String source = call.text("sourceRefName");
            String target = call.text("targetRefName");
            try {
                call.send(201, pullRequest(openPull(repository, shortName(source), shortName(target), call.text("title"),
                        call.text("description"), account)));
            } catch (Refusal refusal) {
                throw new Refusal(refusal.body.toString().contains("already exists") ? 409 : 400,
                        "TF401179: " + ((Map<?, ?>) refusal.body).get("message"));
            }
        } else if (route.matches("GET pullRequests/\\d+/commits")) {
            Pull pull = pulls(repository).stream().filter(pr -> pr.number == Integer.parseInt(p.get(2))).findFirst()
                    .orElseThrow(() -> new Refusal(404, "TF401180: The requested pull request was not found."));
            List<String> commits = new ArrayList<>(pull.commits);
            Collections.reverse(commits);
            int from = call.intParam("continuationToken", 0);
            int to = Math.min(commits.size(), from + Math.max(1, call.intParam("$top", 100)));
            if (to < commits.size()) {
                call.res.setHeader("x-ms-continuationtoken", String.valueOf(to));
            }
            call.send(200, map("count", to - from, "value", commits.subList(from, to).stream()
                    .map(sha -> map("commitId", sha)).collect(Collectors.toList())));
        } else {
            throw new Refusal(404, "The resource cannot be found.");
        }
    }

    /** Updates refs: each {name, oldObjectId, newObjectId}, all zeros creating or deleting. */
    private void refs(Call call, String repository) throws IOException {
        List<Object> results = new ArrayList<>();
        try (Repository git = open(repository)) {
            for (JsonNode update : call.body()) {
                String name = shortName(update.path("name").asText());
                String oldId = update.path("oldObjectId").asText();
                String newId = update.path("newObjectId").asText();
                ObjectId current = branch(git, name);
                boolean zero = ObjectId.zeroId().name().equals(newId);
                boolean matches = ObjectId.zeroId().name().equals(oldId) ? current == null : current != null && current.name().equals(oldId);
                boolean done = matches && (zero ? deleteBranch(git, name) : createBranch(git, name, newId));
                results.add(map("name", "refs/heads/" + name, "oldObjectId", oldId, "newObjectId", newId, "success", done,
                        "updateStatus", done ? "succeeded" : matches ? "invalidRefName" : "staleOldObjectId"));
            }
        }
        call.send(200, map("count", results.size(), "value", results));
    }

    /** The organisations of the account that hold repositories. */
    private List<String> organisations(Account account) {
        return account.namespaces.stream().filter(ns -> new File(folder, ns).isDirectory()).sorted().collect(Collectors.toList());
    }

    private Map<String, Object> repository(String repository) throws IOException {
        String[] parts = repository.split("/");
        try (Repository git = open(repository)) {
            String head = defaultBranch(git);
            Map<String, Object> json = map("id", uuid(repository), "name", parts[2],
                    "url", base() + parts[0] + "/_apis/git/repositories/" + uuid(repository),
                    "project", map("id", uuid(parts[0] + "/" + parts[1]), "name", parts[1], "state", "wellFormed"),
                    "remoteUrl", base().replaceFirst("://", "://" + parts[0] + "@") + parts[0] + "/" + parts[1] + "/_git/" + parts[2],
                    "webUrl", base() + parts[0] + "/" + parts[1] + "/_git/" + parts[2]);
            if (head != null) {
                json.put("defaultBranch", "refs/heads/" + head);
            }
            return json;
        }
    }

    private Map<String, Object> pullRequest(Pull pull) {
        long closed = Math.max(pull.merged, pull.closed);
        // Reviewers are always an empty list here, while Azure DevOps reports the actual
        // reviewers. mergeStatus is only succeeded for a merged pull request or notSet otherwise,
        // while Azure DevOps also reports states such as conflicts or queued for active ones.
        return map("repository", map("id", uuid(pull.repository), "name", pull.repository.substring(pull.repository.lastIndexOf('/') + 1)),
                "pullRequestId", pull.number, "status", status(pull), "mergeStatus", pull.merged > 0 ? "succeeded" : "notSet",
                "title", pull.title, "description", pull.body, "sourceRefName", "refs/heads/" + pull.head,
                "targetRefName", "refs/heads/" + pull.base, "creationDate", TIME.format(Instant.ofEpochMilli(pull.created)),
                "closedDate", closed > 0 ? TIME.format(Instant.ofEpochMilli(closed)) : null,
                "createdBy", map("displayName", pull.author, "uniqueName", pull.author, "id", uuid("user:" + pull.author)),
                "reviewers", Collections.emptyList());
    }

    private static String status(Pull pull) {
        return pull.merged > 0 ? "completed" : pull.closed > 0 ? "abandoned" : "active";
    }

    /** A list answer: {@code count} and {@code value}. */
    private static void list(Call call, List<?> items) throws IOException {
        call.send(200, map("count", items.size(), "value", items));
    }

    private static String shortName(String ref) {
        return ref == null ? null : ref.replaceFirst("^refs/heads/", "");
    }

    private static String uuid(String name) {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
