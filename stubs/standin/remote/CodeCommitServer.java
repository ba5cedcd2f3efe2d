/* Stand-in for AWS CodeCommit: its JSON API (signed with AWS Signature Version 4) and its git over HTTPS, only what the plug-in calls. */
package standin.remote;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;

/**
 * AWS CodeCommit of one AWS account, reached only at its public names (through the CONNECT proxy,
 * see {@link #as}): the API at {@code codecommit.<region>.amazonaws.com}, git over HTTPS at
 * {@code git-codecommit.<region>.amazonaws.com/v1/repos/<name>}. Repositories are
 * {@code <folder>/<region>/<name>.git}; users are access keys (id and secret), each seeing the
 * regions it is given. API calls ({@code POST /} with {@code X-Amz-Target}) must carry a valid
 * Signature Version 4 of the key; git requests a user name and password as the AWS git credential
 * scheme derives them: the key id and {@code <timestamp>Z<signature>}, the signature of
 * {@code GIT\n<path>\n\nhost:<host>\n\nhost\n} with the key. Both are refused after 15 minutes.
 * Pull requests live in memory.
 */
public class CodeCommitServer extends RemoteServer {

    private static final String JSON_TYPE = "application/x-amz-json-1.1";
    private static final Pattern AUTHORIZATION = Pattern.compile(
            "AWS4-HMAC-SHA256 Credential=([^/]+)/(\\d{8})/([^/]+)/([^/]+)/aws4_request,\\s*SignedHeaders=([^,]+),\\s*Signature=([0-9a-f]+)");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss");
    private static final Duration SKEW = Duration.ofMinutes(15);

    /** Serves the regions at their public names. */
    public CodeCommitServer(File folder, String... regions) {
        super(folder);
        for (String region : regions) {
            as("codecommit." + region + ".amazonaws.com", "git-codecommit." + region + ".amazonaws.com");
        }
    }

    /** {@code CodeCommitServer <port> <folder> <region>[,<region>...] <access key id>:<secret>[:<region>,<region>...] ...} */
    public static void main(String[] args) throws Exception {
        CodeCommitServer server = new CodeCommitServer(new File(args[1]), args[2].split(","));
        for (String user : Arrays.asList(args).subList(3, args.length)) {
            String[] parts = user.split(":");
            server.user(parts[0], parts[1], parts.length > 2 ? parts[2].split(",") : new String[0]);
        }
        server.start(Integer.parseInt(args[0]));
        System.out.println("AWS CodeCommit stand-in serving " + server.folder + " through the proxy on port " + proxyPort());
    }

    @Override
    protected List<String> servedPaths() {
        return Collections.emptyList();
    }

    @Override
    protected boolean servesAll(HttpServletRequest req) {
        return req.getServerName().startsWith("codecommit.");
    }

    @Override
    protected String gitRepository(HttpServletRequest req, String name) {
        return region(req) + "/" + name.replaceFirst("^v1/repos/", "");
    }

    /** The access key of a git request, if its password is the key's signature of the repository's URL, of the last 15 minutes. */
    @Override
    protected Account account(HttpServletRequest req) {
        String auth = req.getHeader("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            return null;
        }
        String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        Map.Entry<String, Account> key = key(pair.substring(0, Math.max(0, pair.indexOf(':'))));
        String password = pair.substring(pair.indexOf(':') + 1);
        Matcher path = Pattern.compile("^/v1/repos/[^/]+").matcher(req.getRequestURI());
        if (key == null || !password.matches("\\d{8}T\\d{6}Z[0-9a-f]{64}") || !path.find() || !recent(password.substring(0, 15))) {
            return null;
        }
        String request = "GIT\n" + path.group() + "\n\nhost:" + req.getServerName() + "\n\nhost\n";
        String date = password.substring(0, 8);
        String expected = signature(key.getKey(), date, region(req), "codecommit",
                password.substring(0, 15), date + "/" + region(req) + "/codecommit/aws4_request", request);
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII), password.substring(16).getBytes(StandardCharsets.US_ASCII))
                ? key.getValue() : null;
    }

    @Override
    protected void handle(Call call) throws Exception {
        byte[] body = call.req.getInputStream().readAllBytes();
        Account account = signer(call, body);
        JsonNode in = body.length == 0 ? JSON.createObjectNode() : JSON.readTree(body);
        String target = String.valueOf(call.req.getHeader("X-Amz-Target"));
        String region = region(call.req);
        // The CodeCommit_20150413 prefix is stripped if present, so in this stub a bare operation
        // name such as ListRepositories is also accepted. CodeCommit requires the full prefixed
        // target and answers anything else with UnknownOperationException.
        switch (target.replaceFirst("^CodeCommit_20150413\\.", "")) {
            case "ListRepositories":
                List<Object> repositories = new ArrayList<>();
                for (String repository : inRegion(account, region)) {
                    repositories.add(map("repositoryName", name(repository), "repositoryId", uuid(repository)));
                }
                // The stub returns every repository of the region in one answer, with no
                // nextToken, and ignores the sortBy and order arguments. CodeCommit pages this
                // list and sorts it as asked.
                send(call, 200, map("repositories", repositories));
                break;
            case "BatchGetRepositories":
                List<Object> found = new ArrayList<>();
                List<String> missing = new ArrayList<>();
                for (JsonNode name : in.path("repositoryNames")) {
                    String repository = region + "/" + name.asText();
                    if (inRegion(account, region).contains(repository)) {
                        found.add(metadata(account, repository));
                    } else {
                        missing.add(name.asText());
                    }
                }
                send(call, 200, map("repositories", found, "repositoriesNotFound", missing));
                break;
            case "CreateBranch":
                try (Repository git = open(named(account, region, in.path("repositoryName").asText()))) {
                    String branch = in.path("branchName").asText();
                    if (branch(git, branch) != null) {
                        throw error(400, "BranchNameExistsException", "Branch name already exists: " + branch);
                    }
                    if (!createBranch(git, branch, in.path("commitId").asText())) {
                        throw error(400, "CommitDoesNotExistException", "Commit does not exist: " + in.path("commitId").asText());
                    }
                }
                send(call, 200, map());
                break;
            case "DeleteBranch":
                try (Repository git = open(named(account, region, in.path("repositoryName").asText()))) {
                    String branch = in.path("branchName").asText();
                    ObjectId commit = branch(git, branch);
                    send(call, 200, commit != null && deleteBranch(git, branch)
                            ? map("deletedBranch", map("branchName", branch, "commitId", commit.name())) : map());
                }
                break;
            case "CreatePullRequest":
                // The stub ignores clientRequestToken, so repeating the call opens a further pull
                // request. CodeCommit treats a repeated token as the same request and returns the
                // pull request it already made. Only the first entry of targets is read.
                JsonNode first = in.path("targets").path(0);
                String repository = named(account, region, first.path("repositoryName").asText());
                try {
                    send(call, 200, map("pullRequest", pullRequest(account, openPull(repository, branchName(first.path("sourceReference").asText()),
                            branchName(first.path("destinationReference").asText()), in.path("title").asText(), in.path("description").asText(null), account))));
                } catch (Refusal refusal) {
                    String message = String.valueOf(((Map<?, ?>) refusal.body).get("message"));
                    throw error(400, message.contains("not found") ? "ReferenceDoesNotExistException" : "InvalidTargetsException", message);
                }
                break;
            case "ListPullRequests":
                String status = in.path("pullRequestStatus").asText(null);
                // Only pullRequestStatus filters the list. The stub ignores the authorArn
                // argument, which CodeCommit also filters by.
                List<String> ids = pulls(named(account, region, in.path("repositoryName").asText())).stream()
                        .filter(pull -> status == null || status.equals(status(pull)))
                        .sorted(Comparator.comparingInt((Pull pull) -> pull.id).reversed())
                        .map(pull -> String.valueOf(pull.id)).collect(Collectors.toList());
                int from = in.path("nextToken").asText("").matches("\\d+") ? Math.min(ids.size(), Integer.parseInt(in.path("nextToken").asText())) : 0;
                int to = Math.min(ids.size(), from + Math.max(1, Math.min(1000, in.path("maxResults").asInt(100))));
                send(call, 200, to < ids.size() ? map("pullRequestIds", ids.subList(from, to), "nextToken", String.valueOf(to))
                        : map("pullRequestIds", ids.subList(from, to)));
                break;
            case "GetPullRequest":
                String id = in.path("pullRequestId").asText();
                for (String candidate : inRegion(account, region)) {
                    for (Pull pull : pulls(candidate)) {
                        if (String.valueOf(pull.id).equals(id)) {
                            send(call, 200, map("pullRequest", pullRequest(account, pull)));
                            return;
                        }
                    }
                }
                throw error(400, "PullRequestDoesNotExistException", "Pull request " + id + " does not exist");
            default:
                throw error(400, "UnknownOperationException", null);
        }
    }

    /** The access key that signed the API call (Signature Version 4, of the last 15 minutes), else a refusal as AWS gives it. */
    private Account signer(Call call, byte[] body) throws GeneralSecurityException {
        HttpServletRequest req = call.req;
        Matcher auth = AUTHORIZATION.matcher(String.valueOf(req.getHeader("Authorization")));
        if (!auth.matches()) {
            throw error(400, "MissingAuthenticationTokenException", "Missing Authentication Token");
        }
        Map.Entry<String, Account> key = key(auth.group(1));
        if (key == null) {
            throw error(400, "UnrecognizedClientException", "The security token included in the request is invalid.");
        }
        String stamp = String.valueOf(req.getHeader("X-Amz-Date"));
        if (!stamp.matches("\\d{8}T\\d{6}Z") || !recent(stamp.substring(0, 15))) {
            throw error(400, "InvalidSignatureException", "Signature expired: " + stamp + " is not within 15 minutes of the server's time.");
        }
        if (!auth.group(3).equals(region(req)) || !"codecommit".equals(auth.group(4)) || !stamp.startsWith(auth.group(2))) {
            throw error(400, "InvalidSignatureException", "Credential should be scoped to a valid region, service and date.");
        }
        StringBuilder canonical = new StringBuilder(req.getMethod()).append('\n').append(req.getRequestURI()).append('\n')
                .append(req.getQueryString() == null ? "" : req.getQueryString()).append('\n');
        // In this stub SignedHeaders need not name host, while AWS refuses a Signature Version 4
        // signature that does not sign the host header.
        for (String header : auth.group(5).split(";")) {
            canonical.append(header).append(':').append(String.valueOf(req.getHeader(header)).trim().replaceAll("\\s+", " ")).append('\n');
        }
        canonical.append('\n').append(auth.group(5)).append('\n').append(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body)));
        String expected = signature(key.getKey(), auth.group(2), auth.group(3), auth.group(4), stamp,
                auth.group(2) + "/" + auth.group(3) + "/" + auth.group(4) + "/aws4_request", canonical.toString());
        if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII), auth.group(6).getBytes(StandardCharsets.US_ASCII))) {
            throw error(403, "InvalidSignatureException", "The request signature we calculated does not match the signature you provided.");
        }
        return key.getValue();
    }

    /** The hex signature of a canonical request: the key derived from the secret for the date, region and service signs its digest. */
    private static String signature(String secret, String date, String region, String service, String stamp, String scope, String canonical) {
        try {
            byte[] key = hmac(("AWS4" + secret).getBytes(StandardCharsets.UTF_8), date);
            key = hmac(hmac(hmac(key, region), service), "aws4_request");
            String toSign = "AWS4-HMAC-SHA256\n" + stamp + "\n" + scope + "\n"
                    + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(canonical.getBytes(StandardCharsets.UTF_8)));
            return HexFormat.of().formatHex(hmac(key, toSign));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(byte[] key, String data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    private static boolean recent(String stamp) {
        Instant time = LocalDateTime.parse(stamp, STAMP).toInstant(ZoneOffset.UTC);
        return Duration.between(time, Instant.now()).abs().compareTo(SKEW) <= 0;
    }

    /** The secret and account of an access key id. */
    private Map.Entry<String, Account> key(String accessKeyId) {
        return accounts.entrySet().stream().filter(e -> e.getValue().login.equals(accessKeyId)).findFirst().orElse(null);
    }

    private static String region(HttpServletRequest req) {
        return req.getServerName().split("\\.")[1];
    }

    private List<String> inRegion(Account account, String region) throws IOException {
        return repositories(account).stream().filter(r -> r.startsWith(region + "/") && r.indexOf('/') == r.lastIndexOf('/'))
                .collect(Collectors.toList());
    }

    private String named(Account account, String region, String name) throws IOException {
        if (!inRegion(account, region).contains(region + "/" + name)) {
            throw error(400, "RepositoryDoesNotExistException", name + " does not exist");
        }
        return region + "/" + name;
    }

    private Map<String, Object> metadata(Account account, String repository) throws IOException {
        File dir = new File(folder, repository + ".git");
        File description = new File(dir, "description");
        String text = description.isFile() ? Files.readString(description.toPath()).trim() : "";
        String region = repository.substring(0, repository.indexOf('/'));
        try (Repository git = open(repository)) {
            // creationDate comes from the same folder modification time as lastModifiedDate, so it
            // moves whenever the folder changes. CodeCommit keeps the creation date fixed once the
            // repository exists.
            Map<String, Object> json = map("accountId", accountId(account), "repositoryId", uuid(repository), "repositoryName", name(repository),
                    "lastModifiedDate", dir.lastModified() / 1000.0, "creationDate", dir.lastModified() / 1000.0,
                    "cloneUrlHttp", "https://git-codecommit." + region + ".amazonaws.com/v1/repos/" + name(repository),
                    "cloneUrlSsh", "ssh://git-codecommit." + region + ".amazonaws.com/v1/repos/" + name(repository),
                    "Arn", "arn:aws:codecommit:" + region + ":" + accountId(account) + ":" + name(repository));
            if (!text.isEmpty() && !text.startsWith("Unnamed repository")) {
                json.put("repositoryDescription", text);
            }
            if (defaultBranch(git) != null) {
                json.put("defaultBranch", defaultBranch(git));
            }
            return json;
        }
    }

    private Map<String, Object> pullRequest(Account account, Pull pull) {
        Map<String, Object> merge = map("isMerged", pull.merged > 0);
        if (pull.merged > 0) {
            // mergedBy names the pull request's author, whereas CodeCommit gives the ARN of the
            // user who actually merged it.
            merge.put("mergedBy", "arn:aws:iam::" + accountId(account) + ":user/" + pull.author);
        }
        return map("pullRequestId", String.valueOf(pull.id), "title", pull.title, "description", pull.body,
                "lastActivityDate", pull.updated / 1000.0, "creationDate", pull.created / 1000.0, "pullRequestStatus", status(pull),
                "authorArn", "arn:aws:iam::" + accountId(account) + ":user/" + pull.author, "revisionId", uuid(pull.id + "@" + pull.updated),
                "pullRequestTargets", List.of(map("repositoryName", name(pull.repository), "sourceReference", "refs/heads/" + pull.head,
                        "destinationReference", "refs/heads/" + pull.base, "sourceCommit", pull.headSha, "destinationCommit", pull.baseSha,
                        "mergeMetadata", merge)));
    }

    private static String status(Pull pull) {
        return "open".equals(pull.state()) ? "OPEN" : "CLOSED";
    }

    private static String branchName(String reference) {
        return reference.replaceFirst("^refs/heads/", "");
    }

    private static String name(String repository) {
        return repository.substring(repository.indexOf('/') + 1);
    }

    private static String accountId(Account account) {
        return String.format("%012d", account.id);
    }

    private static String uuid(String name) {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static Refusal error(int status, String type, String message) {
        return new Refusal(status, map("__type", type, "message", message));
    }

    private static void send(Call call, int status, Object answer) throws IOException {
        call.res.setStatus(status);
        call.res.setContentType(JSON_TYPE);
        call.res.setHeader("x-amzn-RequestId", UUID.randomUUID().toString());
        call.res.getOutputStream().write(JSON.writeValueAsBytes(answer));
    }
}
