/* Stand-in for Gerrit Code Review: its authenticated REST API for projects and branches, only what the plug-in calls. */
package standin.remote;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jgit.lib.Repository;

/**
 * Gerrit on localhost. Projects are the repositories ({@code <folder>/<path>.git}, the project
 * named by its path); a user sees those under its own name and its groups. The REST API is under
 * {@code /a/} with HTTP Basic authentication (user name and HTTP password), answers in JSON
 * behind Gerrit's {@code )]}'} prefix, and pages the project list ({@code page}/{@code per_page},
 * the next page named in a {@code Link} header). Projects are cloned over git smart HTTP at
 * {@code <url><project>}.
 */
public class GerritServer extends RemoteServer {

    private static final String MAGIC = ")]}'\n";

    public GerritServer(File folder) {
        super(folder);
    }

    /** {@code GerritServer <port> <folder> <user>:<http password>[:<group>,<group>...] ...} */
    public static void main(String[] args) throws Exception {
        GerritServer server = new GerritServer(new File(args[1]));
        for (String user : Arrays.asList(args).subList(2, args.length)) {
            String[] parts = user.split(":");
            server.user(parts[0], parts[1], parts.length > 2 ? parts[2].split(",") : new String[0]);
        }
        server.start(Integer.parseInt(args[0]));
        System.out.println("Gerrit stand-in on " + server.url() + " serving " + server.folder);
    }

    @Override
    protected List<String> servedPaths() {
        return Arrays.asList("/a/*");
    }

    /** The user whose name and HTTP password the Basic credentials give. */
    @Override
    protected Account account(HttpServletRequest req) {
        String auth = req.getHeader("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            return null;
        }
        String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        Account account = colon < 0 ? null : accounts.get(pair.substring(colon + 1));
        return account != null && account.login.equals(pair.substring(0, colon)) ? account : null;
    }

    @Override
    protected void handle(Call call) throws Exception {
        Account account = account(call.req);
        if (account == null) {
            call.res.setHeader("WWW-Authenticate", "Basic realm=\"Gerrit Code Review\"");
            throw new Refusal(401, "Unauthorized");
        }
        String path = URLDecoder.decode(call.path, StandardCharsets.UTF_8);
        if ("GET".equals(call.method) && ("a/projects/".equals(path) || "a/projects".equals(path))) {
            Map<String, Object> projects = new LinkedHashMap<>();
            for (String project : page(call, repositories(account), 100, 500)) {
                projects.put(project, project(project));
            }
            send(call, 200, projects);
            return;
        }
        for (String project : repositories(account)) {
            String prefix = "a/projects/" + project + "/branches/";
            if (path.startsWith(prefix) && path.length() > prefix.length()) {
                branch(call, project, path.substring(prefix.length()));
                return;
            }
        }
        throw new Refusal(404, "Not Found");
    }

    private void branch(Call call, String project, String name) throws IOException {
        try (Repository git = open(project)) {
            if ("PUT".equals(call.method)) {
                String revision = call.text("revision");
                if (branch(git, name) != null) {
                    throw new Refusal(409, "branch \"refs/heads/" + name + "\" already exists");
                }
                if (!createBranch(git, name, revision == null ? "HEAD" : revision)) {
                    throw new Refusal(400, "invalid revision \"" + revision + "\"");
                }
                send(call, 201, map("ref", "refs/heads/" + name, "revision", branch(git, name).name(), "can_delete", true));
            } else if ("DELETE".equals(call.method)) {
                if (!deleteBranch(git, name)) {
                    throw new Refusal(404, "Not Found");
                }
                call.send(204, null);
            } else {
                throw new Refusal(405, "Method Not Allowed");
            }
        }
    }

    private Map<String, Object> project(String project) throws IOException {
        File description = new File(folder, project + ".git/description");
        String text = description.isFile() ? Files.readString(description.toPath()).trim() : "";
        Map<String, Object> info = map("id", encode(project), "state", "ACTIVE");
        if (!text.isEmpty() && !text.startsWith("Unnamed repository")) {
            info.put("description", text);
        }
        return info;
    }

    private static void send(Call call, int status, Object answer) throws IOException {
        call.res.setStatus(status);
        call.res.setContentType("application/json; charset=utf-8");
        call.res.getOutputStream().write((MAGIC + JSON.writeValueAsString(answer)).getBytes(StandardCharsets.UTF_8));
    }
}
