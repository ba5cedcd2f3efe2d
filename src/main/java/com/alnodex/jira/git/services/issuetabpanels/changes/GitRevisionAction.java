/*
 * Represents one indexed commit as an entry in the issue's commit tab. The constructor captures
 * the commit, its project and the rendering services. getHtml builds a fresh context through
 * populateVelocityParams and renders the commit Velocity template with it, so a subclass changes
 * what the template sees by overriding that one method. The template can reach the public getters
 * and helpers through the action key. rewriteLogMessage brings issue keys in a commit message to
 * upper case and leaves the rest of the text as it was.
 */
package com.alnodex.jira.git.services.issuetabpanels.changes;

import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueAction;
import com.atlassian.jira.plugin.issuetabpanel.IssueTabPanelModuleDescriptor;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.alnodex.jira.git.services.BuildProperties;
import com.alnodex.jira.git.services.projecttabpanels.GitProjectViewContextProvider;
import com.alnodex.jira.git.utils.JiraUtilsImpl;
import com.alnodex.jira.git.utils.MockVelocityContextRequest;
import com.alnodex.jira.git.utils.UrlManager;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GitRevisionAction extends AbstractIssueAction {

    private static final Logger log = LoggerFactory.getLogger(GitRevisionAction.class);
    private static final String COMMIT_ITEM_TEMPLATE = "templates/plugins/git/issuetabpanels/git-commits-view.vm";

    private final RevisionData commit;
    private final boolean secureMode;
    private final Project project;
    private final BuildProperties buildProperties;

    private final TemplateRenderer templateRenderer;
    private final SoyTemplateRenderer soyRenderer;
    private final I18nHelper i18n;
    private final DateTimeFormatter dateTimeFormatter;
    private final UrlManager urlManager;

    public GitRevisionAction(final IssueTabPanelModuleDescriptor descriptor,
                             final TemplateRenderer templateRenderer,
                             final SoyTemplateRenderer soyRenderer,
                             final I18nHelper i18n,
                             final DateTimeFormatter dateTimeFormatter,
                             final UrlManager urlManager,
                             final RevisionData commit,
                             final boolean secureMode,
                             final Project project,
                             final BuildProperties buildProperties) {
        super(descriptor);
        this.templateRenderer = templateRenderer;
        this.soyRenderer = soyRenderer;
        this.i18n = i18n;
        this.dateTimeFormatter = dateTimeFormatter;
        this.urlManager = urlManager;

        this.commit = commit;
        this.secureMode = secureMode;
        this.project = project;
        this.buildProperties = buildProperties;
    }

    /**
     * Fills the context handed to the template. buildProperties must be non-null here because the
     * plugin key is read at once. New MockDateTimeStyle and MockVelocityContextRequest instances,
     * the latter built on the Jira base URL, are put in on every call.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void populateVelocityParams(final Map params) {
        params.put("commit", commit);
        params.put("project", project);

        params.put("soyRenderer", soyRenderer);
        params.put("i18n", i18n);
        params.put("dateFormatter", dateTimeFormatter);

        params.put("pluginKey", buildProperties.getPluginKey());

        params.put("dateTimeStyle", new GitProjectViewContextProvider.MockDateTimeStyle());
        params.put("req", new MockVelocityContextRequest(urlManager.getJiraBaseUrl()));
        params.put("action", this);
    }

    public RevisionData getCommit() {
        return commit;
    }

    @Override
    public Date getTimePerformed() {
        return commit.getTimePerformed();
    }

    @Override
    public String getHtml() {
        final Map<String, Object> context = new HashMap<String, Object>();
        // The context is filled through the overridable method, so a subclass's context is the one
        // that gets rendered.
        populateVelocityParams(context);

        final Writer writer = new StringWriter();

        try {
            // Any Throwable from rendering is caught, not only exceptions. The entry then shows
            // the exception message as its HTML, and that message may be null.
            templateRenderer.render(COMMIT_ITEM_TEMPLATE, context, writer);
        } catch (Throwable e) {
            log.error("Error rendering commit info: {}", e.getMessage(), e);
            return e.getMessage(); // show error info in tab
        }

        // Whitespace the template leaves around the markup is trimmed.
        return writer.toString().trim();
    }

    /**
     * Finds issue keys in an upper-cased copy of the message and replaces each occurrence in the
     * original with the upper-case key. For example, if the key set for FIXES ABC-12 holds ABC-12,
     * the scan finds it at index 6, takes abc-12 from the original at that index and replaces it,
     * giving fixes ABC-12. The search resumes just after each match, and the length check ends the
     * loop at the end of the message.
     */
    protected String rewriteLogMessage(final String logMessageToBeRewritten) {
        String logMessage = logMessageToBeRewritten;
        String logMessageUpperCase = upperCaseSameLength(logMessage);
        Set<String> keys = JiraUtilsImpl.getIssueKeys(logMessageUpperCase);
        for (String key : keys) {
            int lastIndexOfIssueKey = 0;
            int indexOfIssueKey;
            while (lastIndexOfIssueKey < logMessageUpperCase.length() &&
                   -1 != (indexOfIssueKey = logMessageUpperCase.indexOf(key, lastIndexOfIssueKey))) {
                // replaceFirst reads the original-case text as a regular expression and replaces
                // its first match anywhere in the message, which need not be the one at
                // indexOfIssueKey.
                logMessage = logMessage.replaceFirst(logMessage.substring(indexOfIssueKey, indexOfIssueKey + key.length()),
                                                     key);
                lastIndexOfIssueKey = indexOfIssueKey + key.length();
            }
        }
        return logMessage;
    }

    /**
     * Upper-cases one char at a time so the result has exactly the input's length, which keeps
     * indexes found in it valid in the original. String.toUpperCase can change the length, for
     * example by turning ß into SS. Null gives null.
     */
    private static String upperCaseSameLength(final String s) {
        if (s == null) {
            return null;
        }
        final char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = Character.toUpperCase(chars[i]);
        }
        return new String(chars);
    }

    public String getPluginResourceKey(final String resourceKey) {
        return buildProperties.getPluginResourceKey(resourceKey);
    }

    /**
     * Strips surrounding whitespace, treating null as empty, then form-encodes the value. UTF8 is
     * an accepted Java alias for UTF-8, a charset every Java platform must support.
     */
    public String encodeQueryParam(final String q) throws UnsupportedEncodingException {
        return URLEncoder.encode(StringUtils.stripToEmpty(q), "UTF8");
    }

    public boolean isSecureMode() {
        return secureMode;
    }

}
