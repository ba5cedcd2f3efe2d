/* Stand-in for GitLab (a self-managed server): its REST API v4, only what the plug-in's GitLab client calls. */
package standin.remote;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;

/**
 * GitLab on localhost, API v4 under {@code /api/v4/}. Projects are the repositories (all private:
 * a user sees those of its own namespace and of its groups); a project is named by its id or its
 * URL-encoded path. Users authenticate with a personal access token ({@code PRIVATE-TOKEN} or
 * {@code Bearer}); lists are paged with {@code page}/{@code per_page} and the {@code Link},
 * {@code X-Total} and {@code X-Next-Page} headers.
 */
public class GitLabServer extends RemoteServer {

    public GitLabServer(File folder) {
        super(folder);
    }

    /**
     * {@code GitLabServer <port> <folder> <login>:<token>[:<group>,<group>...] ...}; with
     * {@code -Dremote.public=true} also as gitlab.com (see {@link #as}).
     */
    public static void main(String[] args) throws Exception {
        GitLabServer server = new GitLabServer(new File(args[1]));
        for (String user : Arrays.asList(args).subList(2, args.length)) {
            String[] parts = user.split(":");
            server.user(parts[0], parts[1], parts.length > 2 ? parts[2].split(",") : new String[0]);
        }
        if (Boolean.getBoolean("remote.public")) {
            server.as("gitlab.com");
        }
        server.start(Integer.parseInt(args[0]));
        System.out.println("GitLab stand-in on " + server.url() + " serving " + server.folder
                + (Boolean.getBoolean("remote.public") ? "; gitlab.com through the proxy on port " + proxyPort() : ""));
    }

    @Override
    protected List<String> servedPaths() {
        return Arrays.asList("/api/*");
    }

    @Override
    protected void handle(Call call) throws Exception {
        List<String> p = Arrays.stream(call.path.split("/")).map(s -> URLDecoder.decode(s, StandardCharsets.UTF_8))
                .collect(Collectors.toList());
        if (p.size() < 3 || !"v4".equals(p.get(1))) {
            throw new Refusal(404, "404 Not Found");
        }
        Account account = call.req.getHeader("PRIVATE-TOKEN") != null || String.valueOf(call.req.getHeader("Authorization")).startsWith("Bearer ")
                ? account(call.req) : null;
        if (account == null) {
            throw new Refusal(401, "401 Unauthorized");
        }
        p = p.subList(2, p.size());
        String route = call.method + " " + String.join("/", p);
        if ("GET user".equals(route)) {
            call.send(200, map("id", account.id, "username", account.login, "name", account.login, "state", "active"));
        } else if ("GET projects".equals(route)) {
            send(call, projects(repositories(account)));
        } else if (route.matches("GET groups/[^/]+/projects")) {
            String group = group(p.get(1));
            if (group == null || !account.namespaces.contains(group)) {
                throw new Refusal(404, "404 Group Not Found");
            }
            send(call, projects(repositories(account).stream()
                    .filter(r -> "true".equals(call.param("include_subgroups")) ? r.startsWith(group + "/") : r.substring(0, r.lastIndexOf('/')).equals(group))
                    .collect(Collectors.toList())));
        } else if (route.matches("\\w+ projects/[^/]+(/.*)?")) {
            String repository = p.get(1).matches("\\d+") ? repositoryOf(Integer.parseInt(p.get(1))) : p.get(1);
            repository = repository(account, String.valueOf(repository), "404 Project Not Found");
            project(call, repository, account, call.method + " " + String.join("/", p.subList(2, p.size())), p.subList(2, p.size()));
        } else {
            throw new Refusal(404, "404 Not Found");
        }
    }

    private void project(Call call, String repository, Account account, String route, List<String> p) throws Exception {
        try (Repository git = open(repository)) {
            if ("GET ".equals(route)) {
                call.send(200, project(repository));
            } else if ("GET merge_requests".equals(route)) {
                String state = call.param("state");
                String after = call.param("updated_after");
                send(call, pulls(repository).stream()
                        .filter(pull -> state == null || "all".equals(state) || state.equals(state(pull)))
                        .filter(pull -> after == null || pull.updated > Instant.parse(after).toEpochMilli())
                        .sorted(Comparator.comparingLong((Pull pull) -> pull.created).reversed())
                        .map(this::mergeRequest).collect(Collectors.toList()));
            } else if ("POST merge_requests".equals(route)) {
                String source = call.text("source_branch");
                String target = call.text("target_branch");
                try {
                    call.send(201, mergeRequest(openPull(repository, source, target, call.text("title"), call.text("description"), account)));
                } catch (Refusal refusal) {
                    throw refusal.body.toString().contains("already exists")
                            ? new Refusal(409, map("message", List.of("Another open merge request already exists for this source branch")))
                            : new Refusal(400, map("message", List.of(refusal.body.toString())));
                }
            } else if (route.matches("GET merge_requests/\\d+/commits")) {
                Pull pull = pulls(repository).stream().filter(pr -> pr.number == Integer.parseInt(p.get(1))).findFirst()
                        .orElseThrow(() -> new Refusal(404, "404 Not found"));
                send(call, pull.commits.stream().map(sha -> map("id", sha, "short_id", sha.substring(0, 8))).collect(Collectors.toList()));
            } else if ("POST repository/branches".equals(route)) {
                String name = call.text("branch");
                String ref = call.text("ref");
                if (name == null || ref == null || branch(git, name) != null) {
                    throw new Refusal(400, name != null && branch(git, name) != null ? "Branch already exists" : "branch or ref is missing");
                }
                ObjectId start = branch(git, ref);
                if (!createBranch(git, name, start != null ? start.name() : ref)) {
                    throw new Refusal(400, "Invalid reference name: " + ref);
                }
                call.send(201, branchJson(git, name));
            } else if (route.matches("GET repository/branches/.+")) {
                String name = String.join("/", p.subList(2, p.size()));
                if (branch(git, name) == null) {
                    throw new Refusal(404, "404 Branch Not Found");
                }
                call.send(200, branchJson(git, name));
            } else if (route.matches("DELETE repository/branches/.+")) {
                if (!deleteBranch(git, String.join("/", p.subList(2, p.size())))) {
                    throw new Refusal(404, "404 Branch Not Found");
                }
                call.send(204, null);
            } else {
                throw new Refusal(404, "404 Not Found");
            }
        }
    }

    /** The group path of a group id or path, if there is one. */
    private String group(String idOrPath) throws IOException {
        if (idOrPath.matches("\\d+")) {
            return accounts.values().stream().flatMap(a -> a.namespaces.stream()).filter(ns -> id("group:" + ns) == Integer.parseInt(idOrPath))
                    .findFirst().orElse(null);
        }
        boolean known = new File(folder, idOrPath).isDirectory() || accounts.values().stream().anyMatch(a -> a.namespaces.contains(idOrPath));
        return known ? idOrPath : null;
    }

    private static String state(Pull pull) {
        return "open".equals(pull.state()) ? "opened" : pull.state();
    }

    /** One page of the list, with GitLab's paging headers. */
    private static void send(Call call, List<?> all) throws IOException {
        List<?> page = page(call, all, 20, 100);
        int perPage = Math.max(1, Math.min(100, call.intParam("per_page", 20)));
        int number = Math.max(1, call.intParam("page", 1));
        call.res.setHeader("X-Total", String.valueOf(all.size()));
        call.res.setHeader("X-Page", String.valueOf(number));
        call.res.setHeader("X-Per-Page", String.valueOf(perPage));
        call.res.setHeader("X-Next-Page", number * perPage < all.size() ? String.valueOf(number + 1) : "");
        call.send(200, page);
    }

    private List<Object> projects(List<String> repositories) throws IOException {
        List<Object> list = new java.util.ArrayList<>();
        for (String repository : repositories) {
            list.add(project(repository));
        }
        return list;
    }

    private Map<String, Object> project(String repository) throws IOException {
        String namespace = repository.substring(0, repository.lastIndexOf('/'));
        String name = repository.substring(namespace.length() + 1);
        File description = new File(folder, repository + ".git/description");
        String text = description.isFile() ? Files.readString(description.toPath()).trim() : "";
        try (Repository git = open(repository)) {
            return map("id", id(repository), "name", name, "path", name, "path_with_namespace", repository,
                    "description", text.startsWith("Unnamed repository") ? "" : text, "default_branch", defaultBranch(git),
                    "visibility", "private", "web_url", base() + repository, "http_url_to_repo", base() + repository + ".git",
                    "ssh_url_to_repo", "git@" + java.net.URI.create(base()).getHost() + ":" + repository + ".git", "merge_requests_enabled", true,
                    "namespace", map("id", id("group:" + namespace), "name", namespace.substring(namespace.lastIndexOf('/') + 1),
                            "path", namespace.substring(namespace.lastIndexOf('/') + 1), "full_path", namespace,
                            "kind", accounts.values().stream().anyMatch(a -> a.login.equals(namespace)) ? "user" : "group"));
        }
    }

    private Map<String, Object> mergeRequest(Pull pull) {
        return map("id", pull.id, "iid", pull.number, "project_id", id(pull.repository), "title", pull.title,
                "description", pull.body, "state", state(pull), "created_at", iso(pull.created), "updated_at", iso(pull.updated),
                "merged_at", iso(pull.merged), "closed_at", iso(pull.closed), "source_branch", pull.head, "target_branch", pull.base,
                "sha", pull.headSha, "author", map("username", pull.author), "web_url", base() + pull.repository + "/-/merge_requests/" + pull.number);
    }

    private static Map<String, Object> branchJson(Repository git, String name) throws IOException {
        return map("name", name, "merged", false, "protected", false, "commit", map("id", branch(git, name).name()));
    }
}
