/*
 * Exercises GitLabApiPool clients against an in-process HTTP server on a free loopback port,
 * started before each test and stopped after it. One handler checks the PRIVATE-TOKEN header,
 * records every request URI and answers from the fixed project and merge-request lists. It cuts
 * those lists into pages of at most two items. Projects point to their next page through a Link
 * header and merge requests through X-Next-Page, so both paging styles are covered. Tests assert
 * on the parsed models and on how many requests the client sent.
 */
package com.alnodex.common.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.gitlab.api.GitlabAPI;
import org.gitlab.api.GitlabWrongCredentialsException;
import org.gitlab.api.Pagination;
import org.gitlab.api.models.GitlabMergeRequest;
import org.gitlab.api.models.GitlabProject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The pooled GitLab client against a small local server that answers the current user, the
 * projects and the merge requests of project 7 from the data below, two items a page; those of
 * project 9 stay unauthorized.
 */
class GitLabApiPoolTest {

    /**
     * The only token the server accepts; any other value gets 401 on every path.
     */
    private static final String TOKEN = "secret-token";
    /**
     * Upper bound on items per page, whatever per_page the client asks for.
     */
    private static final int PAGE_SIZE = 2;
    private static final ObjectMapper JSON = new ObjectMapper();

    private final List<Map<String, Object>> projects = Arrays.asList(project(7, "alpha"), project(8, "beta"), project(9, "gamma"));
    /**
     * Update times ascend, so the updated_after filter removes a prefix of this list.
     */
    private final List<Map<String, Object>> mergeRequests = Arrays.asList(mergeRequest(1, "2024-01-10T09:00:00Z"),
            mergeRequest(2, "2024-02-10T09:00:00Z"), mergeRequest(3, "2024-03-10T09:00:00Z"), mergeRequest(4, "2024-04-10T09:00:00Z"));
    /**
     * Path and query of each request in arrival order; tests count entries to see how many pages
     * or retries the client made.
     */
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;
    private String url;

    @BeforeEach
    void startServer() throws IOException {
        // Port 0 takes any free port, which is read back to build the base url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/v4/", this::answer);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    @Test
    void listsProjectsFollowingTheLinkHeader() throws IOException {
        GitlabAPI api = new GitLabApiPool().get(url, null, TOKEN, 5000, false, true);

        // The second argument caps the count: MAX_VALUE lists all three projects, and 2 at the end
        // of this test lists two.
        List<GitlabProject> listed = api.getProjects(null, Integer.MAX_VALUE, null);

        assertEquals(Arrays.asList("alpha", "beta", "gamma"), listed.stream().map(GitlabProject::getName).collect(Collectors.toList()));
        assertEquals(Integer.valueOf(8), listed.get(1).getId());
        assertEquals("group", listed.get(1).getNamespace().getPath());
        assertEquals("https://git.example.org/group/beta.git", listed.get(1).getHttpUrl());
        assertTrue(listed.get(1).isMergeRequestsEnabled());
        assertEquals(3, api.getAmountOfProjects());
        // Three projects at two a page: page 1 carries a Link to page 2 and page 2 none, so
        // exactly two project requests are made.
        assertEquals(2, requests.stream().filter(r -> r.startsWith("/api/v4/projects?")).count());
        assertEquals(2, api.getProjects(null, 2, null).size());
    }

    @Test
    void listsMergeRequestsPageByPageAndFollowingXNextPage() throws IOException {
        GitlabAPI api = new GitLabApiPool().get(url, null, TOKEN, 5000, false, true);

        List<GitlabMergeRequest> all = new ArrayList<>();
        List<GitlabMergeRequest> page;
        int pageNumber = 1;
        do {
            // The client asks for 50 a page but the server caps at 2, so pages 1 and 2 return iids
            // 1,2 and 3,4 and the empty page 3 ends the loop.
            page = api.getMergeRequests("7", new Pagination().withPage(pageNumber++).withPerPage(50));
            all.addAll(page);
        } while (!page.isEmpty());
        // Only merge requests updated strictly after 1 February match, which is iids 2, 3 and 4.
        List<GitlabMergeRequest> since = api.getMergeRequestsUpdatedSince("7", Date.from(Instant.parse("2024-02-01T00:00:00Z")));

        assertEquals(Arrays.asList(1, 2, 3, 4), all.stream().map(GitlabMergeRequest::getIid).collect(Collectors.toList()));
        assertEquals("Merge request 1", all.get(0).getTitle());
        assertEquals("feature-1", all.get(0).getSourceBranch());
        assertEquals(Arrays.asList(2, 3, 4), since.stream().map(GitlabMergeRequest::getIid).collect(Collectors.toList()));
        assertEquals(Date.from(Instant.parse("2024-02-10T09:00:00Z")), since.get(0).getUpdatedAt());
        // Those three items span two pages, so the client followed X-Next-Page once and sent
        // updated_after again on the second request.
        assertEquals(2, requests.stream().filter(r -> r.contains("updated_after=")).count());
    }

    @Test
    void refusesAWrongToken() {
        // With a wrong token every endpoint answers 401, so the pool refuses to hand out a client.
        assertThrows(GitlabWrongCredentialsException.class, () -> new GitLabApiPool().get(url, null, "wrong", 5000, false, true));
    }

    @Test
    void retriesACallThatStaysUnauthorizedOnceThenGivesUp() throws IOException {
        GitlabAPI api = new GitLabApiPool().get(url, null, TOKEN, 5000, false, true);

        assertThrows(IOException.class, () -> api.getMergeRequests("9", new Pagination()));
        // Project 9 answers 401 even to the right token, and the client makes one call and one
        // retry before throwing.
        assertEquals(2, requests.stream().filter(r -> r.startsWith("/api/v4/projects/9/")).count());
    }

    private void answer(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestURI().toString());
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getQuery();
        // A null query yields no parameters; each pair is split at its first '=' and values are
        // kept undecoded.
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            query.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        // The token is checked before routing, so a wrong token gets 401 even on unknown paths.
        if (!TOKEN.equals(exchange.getRequestHeaders().getFirst("PRIVATE-TOKEN"))) {
            send(exchange, 401, Collections.singletonMap("message", "401 Unauthorized"));
        } else if ("/api/v4/user".equals(path)) {
            send(exchange, 200, Collections.singletonMap("id", 1));
        } else if ("/api/v4/projects".equals(path)) {
            sendPage(exchange, query, projects, true);
        } else if ("/api/v4/projects/7/merge_requests".equals(path)) {
            String after = query.get("updated_after");
            // Without updated_after every item is kept; otherwise only items updated strictly
            // after it pass, and paging applies afterwards.
            sendPage(exchange, query, mergeRequests.stream()
                    .filter(mr -> after == null || Instant.parse((String) mr.get("updated_at")).isAfter(Instant.parse(after)))
                    .collect(Collectors.toList()), false);
        } else if ("/api/v4/projects/9/merge_requests".equals(path)) {
            send(exchange, 401, Collections.singletonMap("message", "401 Unauthorized"));
        } else {
            send(exchange, 404, Collections.singletonMap("message", "404 Not found"));
        }
    }

    /**
     * One page of the items; the next one is named by the Link header or by X-Next-Page.
     */
    private void sendPage(HttpExchange exchange, Map<String, String> query, List<Map<String, Object>> items, boolean link)
            throws IOException {
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        // The client's per_page, 20 if absent, is capped at PAGE_SIZE; for four items with
        // per_page=50 and page 2 this gives perPage 2, from 2, to 4.
        int perPage = Math.min(PAGE_SIZE, Integer.parseInt(query.getOrDefault("per_page", "20")));
        // Both bounds are clamped to the list size, so a page past the end is empty, e.g. page 3
        // of four items gives from 4, to 4.
        int from = Math.min(items.size(), (page - 1) * perPage);
        int to = Math.min(items.size(), from + perPage);
        Headers headers = exchange.getResponseHeaders();
        // X-Total counts the whole filtered list, not the page.
        headers.set("X-Total", String.valueOf(items.size()));
        // A next page exists only while to is short of the list size; the flag picks the header
        // style.
        if (to < items.size() && link) {
            // The Link URL carries only per_page and page, not other query parameters.
            headers.set("Link", "<" + url + exchange.getRequestURI().getPath() + "?per_page=" + perPage + "&page=" + (page + 1)
                    + ">; rel=\"next\"");
        } else if (to < items.size()) {
            headers.set("X-Next-Page", String.valueOf(page + 1));
        }
        send(exchange, 200, items.subList(from, to));
    }

    private static void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // The exact body length is declared, so the response is sent with a fixed length.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, Object> project(int id, String name) {
        Map<String, Object> project = new LinkedHashMap<>();
        project.put("id", id);
        project.put("name", name);
        // Keys use GitLab's JSON names; http_url_to_repo is what the client exposes as getHttpUrl.
        project.put("namespace", Collections.singletonMap("path", "group"));
        project.put("http_url_to_repo", "https://git.example.org/group/" + name + ".git");
        project.put("merge_requests_enabled", true);
        return project;
    }

    private static Map<String, Object> mergeRequest(int iid, String updatedAt) {
        Map<String, Object> mergeRequest = new LinkedHashMap<>();
        mergeRequest.put("iid", iid);
        mergeRequest.put("project_id", 7);
        mergeRequest.put("title", "Merge request " + iid);
        mergeRequest.put("source_branch", "feature-" + iid);
        mergeRequest.put("target_branch", "main");
        mergeRequest.put("state", "opened");
        mergeRequest.put("updated_at", updatedAt);
        return mergeRequest;
    }
}
