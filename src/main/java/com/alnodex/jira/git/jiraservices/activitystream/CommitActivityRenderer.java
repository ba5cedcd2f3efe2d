/*
 * Turns one CommitActivity into the HTML pieces of an activity-stream entry. The title comes from
 * a Velocity template given the author, the issues and a commit link built from base URL, hash and
 * repository id. The summary renders a code-review template and then the activity-stream commit
 * template into the same writer. No full content is produced, and the URI-taking overloads ignore
 * the URI and delegate to the single-argument forms. On a rendering error, the exception message
 * is returned as the HTML.
 */
package com.alnodex.jira.git.jiraservices.activitystream;

import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.atlassian.streams.api.Html;
import com.atlassian.streams.api.StreamsEntry;
import com.atlassian.streams.api.common.Option;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.alnodex.jira.git.services.BuildProperties;
import com.alnodex.jira.git.utils.MockVelocityContextRequest;

import java.io.StringWriter;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

class CommitActivityRenderer implements StreamsEntry.Renderer {
    private CommitActivity activity;

    private SoyTemplateRenderer soyRenderer;
    private BuildProperties buildProperties;
    private TemplateRenderer templateRenderer;

    public CommitActivityRenderer(
        final CommitActivity activity,

        final SoyTemplateRenderer soyRenderer,
        final BuildProperties buildProperties,
        final TemplateRenderer templateRenderer
    ) {
        this.activity = activity;
        this.soyRenderer = soyRenderer;
        this.buildProperties = buildProperties;
        this.templateRenderer = templateRenderer;
    }

    @Override
    public Html renderTitleAsHtml(
        final StreamsEntry entry
    ) {
        Map<String, Object> params = new HashMap<>();

        params.put("baseUrl", activity.getBaseUrl());
        params.put("authorName", activity.getAuthorName());
        params.put("authorProfileUrl", activity.getAuthorProfileUrl());
        params.put("issues", activity.getIssues());
        // Example: base URL B, hash abc123 and repo id 7 give
        // B/secure/GIJCommit.jspa?commitId=abc123&repoId=7.
        params.put("commitUrl", String.format(
            "%s/secure/GIJCommit.jspa?commitId=%s&repoId=%d",
            activity.getBaseUrl(),
            activity.getCommitHash(),
            activity.getRepoId()
        ));

        return renderTemplate("templates/plugins/git/activity-stream/entry-title.vm", params);
    }

    @Override
    public Option<Html> renderSummaryAsHtml(final StreamsEntry entry) {
        // Built from the base URL and put under both the req and action keys, so the commit
        // template finds the same object under either name.
        MockVelocityContextRequest mockContext = new MockVelocityContextRequest(activity.getBaseUrl());

        Map<String, Object> params = new HashMap<>();
        params.put("commit", activity.getCommitData());
        params.put("soyRenderer", this.soyRenderer);
        params.put("pluginKey", this.buildProperties.getPluginKey());
        params.put("req", mockContext);
        params.put("action", mockContext);

        // Both templates write into one StringWriter, so the code-review output comes before the
        // commit body. An exception from either template discards the partial output and returns
        // the exception message instead.
        try {
            StringWriter html = new StringWriter();

            // Render the code review commit template first, without parameters
            templateRenderer.render("templates/plugins/git/codereview/commit.vm", html);
            // Render Main body
            templateRenderer.render("templates/plugins/git/activity-stream/commit.vm", params, html);

            return Option.option(new Html(html.toString()));
        } catch (Exception ex) {
            return Option.option(new Html(ex.getMessage()));
        }
    }

    @Override
    public Option<Html> renderContentAsHtml(final StreamsEntry entry) {
        // Commit entries carry no content section.
        return Option.none();
    }

    @Override
    public Option<Html> renderSummaryAsHtml(
        final URI baseUri,
        final StreamsEntry se
    ) {
        return renderSummaryAsHtml(se);
    }

    @Override
    public Option<Html> renderContentAsHtml(
        final URI baseUri,
        final StreamsEntry se
    ) {
        return renderContentAsHtml(se);
    }

    /**
     * Renders one template with its parameters into a fresh writer. On any exception, the
     * exception message becomes the returned HTML.
     */
    private Html renderTemplate(final String resource, final Map<String, Object> params) {
        try {
            StringWriter html = new StringWriter();

            templateRenderer.render(resource, params, html);

            return new Html(html.toString());
        } catch (Exception ex) {
            return new Html(ex.getMessage());
        }
    }
}
