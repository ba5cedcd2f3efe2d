/*
 * Builds hosting-service URLs for commits, changed files, copy sources, branches and merge
 * requests by replacing ${...} placeholders in the format strings of one WebLink. Each public
 * method fills a substitution map, runs formatLink, and HTML-escapes the result. Formats that
 * mention a branch first expand $convert(...) through handleConvertBranchFunction. The branch is
 * the commit's first branch, or the main branch name given to the constructor when the commit has
 * none. The constructor changes the passed WebLink in place, normalising its type and name, so
 * every caller that holds that object sees the derived name.
 */
package com.alnodex.jira.git.services.weblinks.linkrenderer;

import com.alnodex.common.git.diff.DiffUtils;
import com.alnodex.jira.git.services.issuetabpanels.changes.RevisionData;
import com.alnodex.jira.git.services.weblinks.WebLink;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jgit.diff.DiffEntry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebLinkRendererImpl implements WebLinkRenderer {

    private static Logger log = LoggerFactory.getLogger(WebLinkRendererImpl.class);

    /**
     * Matches $convert(${branch}, "search", "replacement") with optional spaces around the commas;
     * groups 1 and 2 capture the quoted texts, which may not contain '$'.
     */
    private static final String CONVERT_FUNC_PATTERN_STR = "\\$convert\\(\\$\\{branch\\}[ ]*,[ ]*\"([^$]+)\"[ ]*,[ ]*\"([^$]+)\"[ ]*\\)";

    private static final Pattern CONVERT_FUNC_REPLACE_PATTERN = Pattern.compile(CONVERT_FUNC_PATTERN_STR);
    
    /**
     * If any of these is still present after substitution, getChangePathLinkHtml returns null
     * instead of a link with an unresolved value.
     */
    private static final Collection<String> RENDERED_LINK_PLACEHOLDERS = Sets
            .newHashSet("${rev}", "${path}", "${parent}", "${branch}", "${changePath}", "${num}", "${sha1path}", "${sha256path}", "${md5}");

    /**
     * Extra per-type substitutions, keyed by the lowercased WebLink type; each adds a hex hash of
     * the changed file's path under the placeholder that host's file links use (sha256 for github,
     * md5 for github-server, sha1 for gitlab).
     */
    private static final Map<String, BiConsumer<DiffEntry, Map<String, String>>> WEBLINK_TYPE_DIFF_PROPS = new HashMap<>();
    static {
        WEBLINK_TYPE_DIFF_PROPS.put("github", (diffEntry, properties) -> {
            properties.put("${sha256path}", DigestUtils.sha256Hex(DiffUtils.getPath(diffEntry)));
        });
        WEBLINK_TYPE_DIFF_PROPS.put("github-server", (diffEntry, properties) -> {
            properties.put("${md5}", DigestUtils.md5Hex(DiffUtils.getPath(diffEntry)));
        });
        WEBLINK_TYPE_DIFF_PROPS.put("gitlab", (diffEntry, properties) -> {
            properties.put("${sha1path}", DigestUtils.sha1Hex(DiffUtils.getPath(diffEntry)));
        });
    }

    private WebLink webLink;
    private String masterBranchName;

    public WebLinkRendererImpl(String mainBranch, @Nonnull WebLink webLink) {
        this.masterBranchName = mainBranch;

        this.webLink = webLink;
        // Whitespace-only type or name becomes null, so getType and getName never return blanks
        // and the name fallback below starts from a clean state.
        if (org.apache.commons.lang.StringUtils.isBlank(webLink.getType())) {
            webLink.setType(null);
        }
        if (org.apache.commons.lang.StringUtils.isBlank(webLink.getName())) {
            webLink.setName(null);
        }
        applyNonBlankWebLinkingName();
    }

    @Override
    public String getCopySrcLinkHtml(LinkRendererCommit revision, DiffEntry diffEntry) {
        // Only ${rev}, ${path} and ${branch} are filled; a blank view format makes formatLink
        // return null, and escapeHtml passes that null through.
        return StringEscapeUtils.escapeHtml(formatLink(webLink.getViewFormat(), ImmutableMap.of(
                "${rev}", revision.getCommitId(),
                "${path}", encodePath(DiffUtils.getPath(diffEntry)),
                "${branch}", !revision.getBranches().isEmpty() ?
                        revision.getBranches().iterator().next().getName() : masterBranchName)));
    }

    @Override
    public String getMergeRequestLinkHtml(String mergeRequestId) {
        // The merge request id is inserted without URL encoding.
        return StringEscapeUtils.escapeHtml(formatLink(webLink.getMergeRequestFormat(), ImmutableMap.of(
                "${mergereqId}", mergeRequestId)));
    }

    @Override
    public String getBranchLinkHtml(String branchName) {
        // The whole branch name is URL-encoded, so "feature/x" becomes "feature%2Fx", unlike the
        // raw ${branch} in revision links.
        return StringEscapeUtils.escapeHtml(formatLink(webLink.getBranchLinkFormat(), ImmutableMap.of(
                "${branch}", urlEncode(branchName))));
    }

    @Override
    public String getRevisionLinkHtml(LinkRendererCommit revision, String serviceName) {
        // The href is already HTML-escaped; a blank result means no changeset format is
        // configured, and then no anchor is produced.
        String hrefEscaped = getRevisionLink(revision);
        if (StringUtils.isBlank(hrefEscaped)) {
            return "";
        } else {
            return "<a class=\"bbb-gp-codereview-commit__external-link\" target=\"_blank\" href=\"" + hrefEscaped + "\">" + serviceName
                    + " <span class=\"bbb-gp-codereview-commit__external-link-icon octicon octicon-file-symlink-file\"></span></a>";
        }
    }

    @Override
    public boolean hasChangePathFormat(DiffEntry diffEntry) {
        // RENAME, COPY and MODIFY all fall to the modified-file format, the same choice
        // getChangePathLinkHtml makes.
        switch (diffEntry.getChangeType()) {
            case ADD:
                return org.apache.commons.lang.StringUtils.isNotBlank(webLink.getFileAddedFormat());
            case DELETE:
                return org.apache.commons.lang.StringUtils.isNotBlank(webLink.getFileDeletedFormat());
            default:
                return org.apache.commons.lang.StringUtils.isNotBlank(webLink.getFileModifiedFormat());
        }
    }

    @Override
    public String getChangePathLinkHtml(LinkRendererCommit revision, DiffEntry diffEntry, Integer lineNumber) {
        Map<String, String> subst = new HashMap<>();
        // Lowercasing lets a type such as "GitHub" match the "github" key; a null type becomes ""
        // and gets no extra properties.
        String webLinkType = Strings.nullToEmpty(webLink.getType()).toLowerCase();
        if (WEBLINK_TYPE_DIFF_PROPS.containsKey(webLinkType)) {
            WEBLINK_TYPE_DIFF_PROPS.get(webLinkType).accept(diffEntry, subst);
        }
        // lineNumber must be non-null here.
        subst.put("${num}", lineNumber.toString());
        subst.put("${rev}", revision.getCommitId());
        subst.put("${path}", encodePath(DiffUtils.getPath(diffEntry)));
        // A root commit has no parents, so ${parent} becomes the literal "none".
        subst.put("${parent}", !revision.getParents().isEmpty() ? revision.getParents().get(0) : "none");
        subst.put("${branch}", !revision.getBranches().isEmpty() ?
                revision.getBranches().iterator().next().getName() : masterBranchName);
        // A null change path leaves ${changePath} in the link, because StringUtils.replace returns
        // the text unchanged for a null replacement; the placeholder check below then yields null.
        subst.put("${changePath}", revision.getChangePath());
        String format;

        // ${blob} is the new object id for added and modified files and the old id for deleted
        // ones; only the default case also sets ${parent_blob}.
        switch (diffEntry.getChangeType()) {
            case ADD:
                format = org.apache.commons.lang.StringUtils.isNotBlank(webLink.getFileAddedFormat()) ? webLink.getFileAddedFormat() : null;
                subst.put("${blob}", diffEntry.getNewId().name());
                break;
            case DELETE:
                format = org.apache.commons.lang.StringUtils.isNotBlank(webLink.getFileDeletedFormat()) ? webLink.getFileDeletedFormat() : null;
                subst.put("${blob}", diffEntry.getOldId().name());
                break;
            default:
                subst.put("${blob}", diffEntry.getNewId().name());
                subst.put("${parent_blob}", diffEntry.getOldId().name());
                format = org.apache.commons.lang.StringUtils.isNotBlank(webLink.getFileModifiedFormat()) ? webLink.getFileModifiedFormat() : null;
        }
        String branch = !revision.getBranches().isEmpty() ?
                revision.getBranches().iterator().next().getName() : masterBranchName;
        // $convert must be expanded before formatLink, otherwise its ${branch} would be
        // substituted and the pattern would no longer match.
        format = handleConvertBranchFunction(format, branch);
        String link = formatLink(format, subst);

        // For example, a gitlab-typed link whose format uses ${sha256path} keeps that placeholder
        // and is dropped. A null link skips the check and stays null.
        if (org.apache.commons.lang.StringUtils.isNotBlank(link)) {
            for (String placeHolder : RENDERED_LINK_PLACEHOLDERS) {
                if (link.contains(placeHolder)) {
                    // we return no link in case the link contains any placeholder that has not been substituted yet.
                    return null;
                }
            }
        }
        return StringEscapeUtils.escapeHtml(link);
    }

    /**
     * Replaces each $convert(...) in turn with the branch name after a literal (non-regex) replace
     * of the search text, recursing until none is left. Example: "tree/$convert(${branch}, "/",
     * "%2F")" with branch "feature/x" gives "tree/feature%2Fx". quoteReplacement keeps '$' or '\'
     * in branch names literal. branch must be non-null whenever the format contains a $convert
     * call.
     */
    protected static String handleConvertBranchFunction(String format, String branch) {
        if (StringUtils.isNotEmpty(format)) {

            Matcher matcher = CONVERT_FUNC_REPLACE_PATTERN.matcher(format);

            if (matcher.find()) {
                String searchString = matcher.group(1);
                String replacement = matcher.group(2);
                String convertedBranch = branch.replace(searchString, replacement);
                format = matcher.replaceFirst(Matcher.quoteReplacement(convertedBranch));
                return handleConvertBranchFunction(format, branch);
            }
        }
        return format;
    }

    /**
     * Uses angle-bracket placeholders <awsRegion> and <repo>; both values must be non-null because
     * ImmutableMap rejects null values. A blank format returns null.
     */
    public static String buildBaseAwsUrl(String baseUrlFormat, String awsRegion, String repoName) {
        return formatLink(baseUrlFormat, ImmutableMap.of("<awsRegion>", awsRegion, "<repo>", repoName));
    }

    @Override
    public String getRevisionLink(@Nonnull final String revision, @Nullable final String branchName) {
        // Wraps the plain revision string so that it goes through the same private path as full
        // commits. An empty or null branchName gives no branches, so the main branch is used.
        // Parents and change path are not read by that path.
        LinkRendererCommit revisionContainer = new LinkRendererCommit() {

            @Override
            public String getCommitId() {
                return revision;
            }

            @Override
            public Collection<RevisionData.BranchData> getBranches() {
                return StringUtils.isNotEmpty(branchName) ?
                        Collections.singletonList(new RevisionData.BranchData(branchName, branchName)) :
                        Collections.<RevisionData.BranchData>emptyList();
            }

            @Override
            public List<String> getParents() {
                return Collections.emptyList();
            }

            @Override
            public String getChangePath() {
                return null;
            }
        };
        return getRevisionLink(revisionContainer);
    }

    private String getRevisionLink(LinkRendererCommit revision) {
        // Returns "" rather than null, which getRevisionLinkHtml treats as having no link.
        if (StringUtils.isBlank(webLink.getChangesetFormat())) {
            return "";
        }
        // Order matters: ${rev} first, then $convert, then ${branch}; the branch is inserted as
        // is, without URL encoding.
        String href = StringUtils.replace(webLink.getChangesetFormat(), "${rev}", revision.getCommitId());
        String branch = !revision.getBranches().isEmpty() ?
                revision.getBranches().iterator().next().getName() : masterBranchName;
        href = handleConvertBranchFunction(href, branch);
        href = StringUtils.replace(href, "${branch}", branch);
        return StringEscapeUtils.escapeHtml(href);
    }

    /**
     * Form encoding, so a space becomes "+". UTF-8 is a charset every JVM must support, so the
     * fallback of returning the input unchanged is not reached in practice.
     */
    private static String urlEncode(String subPath) {
        try {
            return URLEncoder.encode(subPath, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Drop through
        }
        return subPath;
    }

    /**
     * Encodes each segment separately, so separators survive; both '/' and '\' split, and the
     * result is always joined with '/'. Example: "src\my file.txt" becomes "src/my+file.txt".
     */
    private String encodePath(String path) {
        if (org.apache.commons.lang.StringUtils.isBlank(path)) {
            return "";
        }
        String[] split = path.split("[/\\\\]");
        return Stream.of(split)
                .map(WebLinkRendererImpl::urlEncode)
                .collect(Collectors.joining("/"));
    }

    /**
     * Formats the link according to the format in the parameters, replacing each given placeholder with its value.
     *
     */
    private static String formatLink(String format, Map<String, String> substitutions) {
        // Each key is replaced literally, in map iteration order; a null value leaves its
        // placeholder in place.
        if (org.apache.commons.lang.StringUtils.isBlank(format)) {
            return null;
        }
        String href = format;
        for (Map.Entry<String, String> subst : substitutions.entrySet()) {
            href = StringUtils.replace(href, subst.getKey(), subst.getValue());
        }
        return href;
    }

    @Override
    public String getType() {
        return webLink.getType();
    }

    @Override
    public String getName() {
        return webLink.getName();
    }

    private void applyNonBlankWebLinkingName() {
        if (org.apache.commons.lang.StringUtils.isNotBlank(webLink.getName())) {
            return;
        }
        if (org.apache.commons.lang.StringUtils.isNotBlank(webLink.getType())) {
            webLink.setName(webLink.getType());
            return;
        }

        List<String> formats = new ArrayList<>();
        formats.add(webLink.getViewFormat());
        formats.add(webLink.getFileAddedFormat());
        formats.add(webLink.getFileModifiedFormat());
        formats.add(webLink.getFileDeletedFormat());
        formats.add(webLink.getMergeRequestFormat());
        formats.add(webLink.getBranchLinkFormat());
        formats.add(webLink.getChangesetFormat());

        for (String format: formats) {
            if (org.apache.commons.lang.StringUtils.isNotBlank(format)) {
                try {
                    webLink.setName(extractDomainName(format));
                    return;
                } catch (URISyntaxException | NullPointerException ex) {
                    log.info("Link format isn't correct URI format: {}", format, ex);
                }
            }
        }
        webLink.setName(null);
    }

    private String extractDomainName(String url) throws URISyntaxException {
        URI uri = new URI(url.replaceAll("[${}<>]", ""));
        String domain = uri.getHost();
        return domain.startsWith("www.") ? domain.substring(4) : domain;
    }
}
