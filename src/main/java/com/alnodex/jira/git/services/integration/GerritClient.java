/*
 * Small HTTP client for a Gerrit server's REST API that lists projects and creates or deletes
 * branches. Each public call builds a fresh Apache HttpClient with the configured timeouts, the
 * optional builder hook and optional TLS overrides, and closes it when done. Every request passes
 * through the optional request modifier before it is sent. Project listing follows Link headers
 * page by page and strips a leading marker from each body. It then turns each entry into a
 * GerritRepository and keeps only the entries the optional filter accepts.
 */
package com.alnodex.jira.git.services.integration;

import com.alnodex.jira.git.utils.integration.IOFunction;
import com.alnodex.common.util.SslFixer;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.LinkHeaderFieldParser;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.slf4j.Logger;

@SuppressWarnings("WeakerAccess")
public class GerritClient {

  private static final String GERRIT_REPOS_API_URL_SUFFIX = "a/projects/";
  /**
   * Branch calls succeed only on exactly these statuses; any other code, including another 2xx,
   * raises RequestException.
   */
  private static final int GERRIT_BRANCH_CREATE_API_SUCCESS_RESPONSE_CODE = 201;
  private static final int GERRIT_BRANCH_DELETE_API_SUCCESS_RESPONSE_CODE = 204;

  /**
   * Stripped when a body starts with it, because the text is not valid JSON and JSONObject could
   * not parse the body otherwise.
   */
  private static final String MAGIC_JSON_PREFIX = ")]}'";

  /**
   * Either hook may be null, which means no customisation.
   */
  private final HttpClientBuilderModifier clientBuilderModifier;
  private final HttpRequestModifier requestModifier;
  /**
   * Used as socket, connect and connection-request timeout after conversion to milliseconds, so 30
   * gives 30000 ms.
   */
  private final int timeoutSeconds;
  /**
   * When true, each client uses SslFixer's hostname verifier and SSL context in place of the
   * defaults.
   */
  private final boolean disableSslVerification;

  /**
   * List calls log request and response here at debug level; the branch calls do not log.
   */
  private final Logger log;

  public GerritClient(HttpClientBuilderModifier clientBuilderModifier, HttpRequestModifier requestModifier, int timeoutSeconds, boolean disableSslVerification, Logger log) {
    this.timeoutSeconds = timeoutSeconds;
    this.disableSslVerification = disableSslVerification;
    this.clientBuilderModifier = clientBuilderModifier;
    this.requestModifier = requestModifier;
    this.log = log;
  }

  /**
   * Lists every project across all pages. Each GerritRepository keeps the url given here, not the
   * projects URL, so its HTML and clone links are built from that root.
   */
  public List<GerritRepository> getRepositories(@Nonnull String url, @Nullable IOFunction<String, String> responseFilter) throws IOException, RequestException {
    String projectsUrl = StringUtils.appendIfMissing(url, "/") + GerritClient.GERRIT_REPOS_API_URL_SUFFIX;
    return callListApi(projectsUrl,
            jsonObject -> new GerritRepository(url, jsonObject),
            responseFilter);
  }

  /**
   * PUTs to url plus the branch name, appended as given with no encoding. With a non-blank baseSha
   * the request carries {"revision": baseSha} and JSON headers; otherwise it has no body.
   */
  public void createBranch(String url, String creatingBranchName, String baseSha) throws IOException, RequestException {
    String branchUrl = StringUtils.appendIfMissing(url, "/") + creatingBranchName;
    try (CloseableHttpClient httpClient = createHttpClient()) {
      HttpPut httpPut = new HttpPut(branchUrl);
      if (StringUtils.isNotBlank(baseSha)) {
        String json = String.format("{\"revision\":\"%s\"}", baseSha);
        StringEntity entity = new StringEntity(json);
        httpPut.setEntity(entity);
        httpPut.setHeader("Accept", ContentType.APPLICATION_JSON.getMimeType());
        httpPut.setHeader("Content-Type", ContentType.APPLICATION_JSON.getMimeType());
      }

      if (requestModifier != null) {
        requestModifier.modifyRequest(httpPut);
      }

      try (CloseableHttpResponse response = httpClient.execute(httpPut)) {
        // The body is drained before the status check, so the connection is released whether or
        // not the call succeeded.
        EntityUtils.consumeQuietly(response.getEntity());
        if (response.getStatusLine().getStatusCode() != GERRIT_BRANCH_CREATE_API_SUCCESS_RESPONSE_CODE) {
          throw new RequestException("Can't create branch", response.getStatusLine().getStatusCode());
        }
      }
    }
  }

  /**
   * Sends DELETE to url/branchName and succeeds only on 204. Like createBranch, it bypasses
   * runRequest, so it applies the modifier itself and logs nothing.
   */
  public void deleteBranch(String url, String branchName) throws IOException, RequestException {
    String branchUrl = StringUtils.appendIfMissing(url, "/") + branchName;
    try (CloseableHttpClient httpClient = createHttpClient()) {
      HttpDelete delete = new HttpDelete(branchUrl);
      if (requestModifier != null) {
        requestModifier.modifyRequest(delete);
      }

      try (CloseableHttpResponse response = httpClient.execute(delete)) {
        EntityUtils.consumeQuietly(response.getEntity());
        if (response.getStatusLine().getStatusCode() != GERRIT_BRANCH_DELETE_API_SUCCESS_RESPONSE_CODE) {
          throw new RequestException("Can't delete branch", response.getStatusLine().getStatusCode());
        }
      }
    }
  }


  /**
   * Fetches a paged list. Each pass requests url, collects the accepted items from the body, and
   * takes the Link header's next target as the new url; the loop ends when there is none. One
   * client serves all pages. If any page has an error status the call throws, and the items
   * already gathered are dropped.
   */
  private <T> List<T> callListApi(String url, @Nonnull Function<JSONObject, T> itemBuilder, @Nullable IOFunction<String, String> responseFilter) throws IOException, RequestException {

    try (CloseableHttpClient httpClient = createHttpClient()) {

      List<T> list = new LinkedList<>();

      do {
        HttpGet httpget = new HttpGet(url);
        // runRequest applies the request modifier to each page's request and throws unless the
        // status is 200.
        url = runRequest(httpClient, httpget, 200, response -> {
          String body = EntityUtils.toString(response.getEntity());

          if (body.startsWith(MAGIC_JSON_PREFIX)) {
            body = body.substring(MAGIC_JSON_PREFIX.length());
          }

          JSONObject repoList = new JSONObject(body);

          // The body is an object keyed by project name. Each key is written into its entry as
          // name, overwriting any name already there, so GerritRepository can read it.
          for (Object key : repoList.keySet()) {
            JSONObject repo = repoList.getJSONObject(key.toString());
            repo.put("name", String.valueOf(key));

            if (!isAcceptable(responseFilter, repo)) {
              continue;
            }

            T item = itemBuilder.apply(repo);
            list.add(item);
          }

          LinkHeaderFieldParser linkParser = new LinkHeaderFieldParser(response.getHeaders("Link"));
          // The returned target becomes url for the next pass; null ends the loop.
          return linkParser.getFirstTargetForRelation("next");
        });
      } while (url != null);

      return list;
    }
  }

  /**
   * Runs the filter on the single entry wrapped as a JSON array, e.g. [{...}]. The entry is kept
   * only if the result starts with [ and is longer than two characters, so an empty [] or a
   * non-array result drops it. With no filter, every entry is kept.
   */
  private boolean isAcceptable(IOFunction<String, String> responseFilter, JSONObject repo) throws IOException {

    if (responseFilter == null) return true;

    String result = responseFilter.accept("[" + repo + "]");

    return (result.length() > 2) && result.startsWith("[");
  }

  /**
   * Builds a new client per call. The builder hook runs after the default request config is set,
   * so it can replace that config. It runs before the TLS overrides, which then take precedence
   * over any TLS settings the hook made.
   */
  private CloseableHttpClient createHttpClient() {

    HttpClientBuilder httpClientBuilder = HttpClients.custom().setDefaultRequestConfig(
            RequestConfig.custom()
                    .setSocketTimeout(timeoutSeconds * 1000)
                    .setConnectTimeout(timeoutSeconds * 1000)
                    .setConnectionRequestTimeout(timeoutSeconds * 1000)
                    .setCookieSpec(CookieSpecs.STANDARD)
                    .build());

    if (clientBuilderModifier != null) {
      clientBuilderModifier.modifyBuilder(httpClientBuilder);
    }

    if (disableSslVerification) {
      httpClientBuilder
              .setSSLHostnameVerifier(SslFixer.getNullVerifier())
              .setSSLContext(SslFixer.getInsecureSslContext());
    }

    return httpClientBuilder.build();
  }

  /**
   * Sends one request after passing it through the modifier and logs request and response at debug
   * level. It throws RequestException with the URI, reason phrase and status when the status
   * differs from successStatus. On success it returns the handler's result, computed while the
   * response is still open; with no handler the body is drained and null returned.
   */
  private <T> T runRequest(@Nonnull CloseableHttpClient httpClient,
                           @Nonnull HttpRequestBase request,
                           int successStatus,
                           @Nullable ResponseHandler<T> responseHandler
  ) throws IOException, RequestException {

    if (requestModifier != null) {
      requestModifier.modifyRequest(request);
    }

    log.debug("{}", request);
    try (CloseableHttpResponse response = httpClient.execute(request)) {
      log.debug("{}", response);
      if (response.getStatusLine().getStatusCode() != successStatus) {
        EntityUtils.consumeQuietly(response.getEntity());
        throw new RequestException("Gerrit " + request.getURI().toString() + " " + response.getStatusLine().getReasonPhrase(), response.getStatusLine().getStatusCode());
      }

      if (responseHandler != null) {
        return responseHandler.handle(response);
      } else {
        EntityUtils.consumeQuietly(response.getEntity());
        return null;
      }
    }
  }

  private interface ResponseHandler<T> {
    T handle(HttpResponse response) throws IOException;
  }

  /**
   * Read-only view of one project entry; id is passed through ClientUtils.sanitizeId, the other
   * fields are copied as read.
   */
  public static class GerritRepository {
    private final String url;
    @Nullable private final String id;
    @Nullable private final String name;
    @Nullable private final String parent;
    @Nullable private final String description;
    @Nullable private final String state;

    GerritRepository(String url, @Nonnull JSONObject jsonObject) {
      this.url = url;
      this.id = ClientUtils.sanitizeId(ClientUtils.jsonFieldToString(jsonObject, "id"));
      this.name = ClientUtils.jsonFieldToString(jsonObject, "name");
      this.parent = ClientUtils.jsonFieldToString(jsonObject, "parent");
      this.description = ClientUtils.jsonFieldToString(jsonObject, "description");
      this.state = ClientUtils.jsonFieldToString(jsonObject, "state");
    }

    @Nullable
    public String getId() {
      return id;
    }

    @Nullable
    public String getName() {
      return name;
    }

    @Nullable
    public String getParent() {
      return parent;
    }

    @Nullable
    public String getDescription() {
      return description;
    }

    @Nullable
    public String getState() {
      return state;
    }

    @Nullable
    public String getHtmlUrl() {
      return StringUtils.appendIfMissing(url, "/") + "#";
    }

    @Nullable
    public String getCloneUrl() {
      return StringUtils.appendIfMissing(url, "/") + id;
    }

  }

  /**
   * Called on each new builder after the timeouts are set and before build.
   */
  public interface HttpClientBuilderModifier {
    void modifyBuilder(@Nonnull HttpClientBuilder builder);
  }

  /**
   * Called on every outgoing request just before it is executed, after any body and headers set in
   * this class.
   */
  public interface HttpRequestModifier {
    void modifyRequest(@Nonnull HttpRequestBase request);
  }

}
