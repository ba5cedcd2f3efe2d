/*
 * Renders e-mails from templates and hands them to Jira's mail queue. The user-based send resolves
 * the user's locale and delegates to the address-based send. That send adds the i18n manager to
 * the same context map, filters the address against the global regex and builds the Email.
 * Building renders subject and body, then tries to turn the HTML body into a multipart with images
 * resolved against the Jira base URL. If that fails, it falls back to a single HTML body. Both
 * send paths write into the caller's context map.
 */
package com.alnodex.jira.git.utils;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.preferences.UserPreferencesManager;
import com.atlassian.mail.Email;
import com.atlassian.mail.queue.MailQueue;
import com.atlassian.mail.queue.MailQueueItem;
import com.atlassian.mail.queue.SingleMailQueueItem;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.alnodex.jira.git.services.globalsettings.GlobalSettingsManager;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.Map;

import javax.annotation.Nullable;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.ImageHtmlEmail;
import org.apache.commons.mail.resolver.DataSourceUrlResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiraEmailUtils {

    private static final Logger log = LoggerFactory.getLogger(JiraEmailUtils.class);

    private final MailQueue mailQueue;
    private final TemplateRenderer templateRenderer;
    private final UrlManager urlManager;
    private final GlobalSettingsManager globalSettingsManager;
    private final I18nManager i18nManager;
    private final UserPreferencesManager userPreferencesManager;

    public JiraEmailUtils(MailQueue mailQueue, TemplateRenderer templateRenderer, UrlManager urlManager,
                          GlobalSettingsManager globalSettingsManager, I18nManager i18nManager,
                          UserPreferencesManager userPreferencesManager) {
        this.mailQueue = mailQueue;
        this.templateRenderer = templateRenderer;
        this.urlManager = urlManager;
        this.globalSettingsManager = globalSettingsManager;
        this.i18nManager = i18nManager;
        this.userPreferencesManager = userPreferencesManager;
    }

    /**
     * A null user sends nothing and leaves the context untouched.
     */
    public void sendMail(@Nullable ApplicationUser user, String titleTemplate, String bodyTemplate, Map<String, Object> context, String replyTo)
            throws IOException, MessagingException {
        if (user == null) {
            return;
        }
        // Mutates the caller's map so templates can render in the user's locale.
        context.put("locale", i18nManager.getUserLocale(userPreferencesManager.getExtendedPreferences(user)));
        sendMail(user.getEmailAddress(), titleTemplate, bodyTemplate, context, replyTo);
    }

    public void sendMail(String address, String titleTemplate, String bodyTemplate, Map<String, Object> context, String replyTo)
            throws IOException, MessagingException {
        // Added before the address checks, so the context gains the i18n manager even when no mail
        // is queued.
        context.put("i18nManager", i18nManager);
        if (StringUtils.isNotEmpty(address)) {
            String pattern = globalSettingsManager.getEmailRegexPattern();
            // With no configured pattern, every non-empty address is accepted. Otherwise
            // String.matches requires the whole address to match, not just part of it.
            if (StringUtils.isEmpty(pattern) || address.matches(pattern)) {
                Email email = buildEmail(address, context, titleTemplate, bodyTemplate, replyTo);
                MailQueueItem mailQueueItem = new SingleMailQueueItem(email);
                // Delivery itself is left to the mail queue.
                mailQueue.addItem(mailQueueItem);
            }
        }
    }

    @VisibleForTesting
    Email buildEmail(String address, Map<String, Object> context, String titleTemplate, String bodyTemplate, String replyTo)
            throws IOException, MessagingException {
        Email email = new Email(address);
        String title = buildEmailTitle(context, titleTemplate);
        // The rendered title is HTML-unescaped because subjects are plain text; e.g. "&amp;" in
        // the template output becomes "&".
        email.setSubject(StringEscapeUtils.unescapeHtml(title));
        email.setReplyTo(replyTo);
        String body = buildEmailBody(context, bodyTemplate);
        try {
            // A malformed base URL raises an IOException that propagates out of buildEmail; only
            // an EmailException leads to the HTML fallback below.
            Multipart multipart = buildImageMultipart(body);
            email.setMimeType("multipart/mixed");
            email.setMultipart(multipart);
        } catch (EmailException e) {
            log.warn(String.format("JiraEmailUtils can not build multipart for basePath=%s.%n" +
                    "\tSend html email instead.%n\tThrown error was: %s%n\tcaused by %s",
                    urlManager.getJiraBaseUrlNotFromUserContext(), e.toString(), e.getCause()));
            email.setMimeType("text/html; charset=UTF-8");
            email.setBody(body);
        }
        return email;
    }

    private String buildEmailTitle(Map<String, Object> context, String template) throws IOException {
        return buildTemplate(context, template);
    }

    private String buildEmailBody(Map<String, Object> context, String template) throws IOException {
        return buildTemplate(context, template);
    }

    /**
     * Output is trimmed, so template whitespace does not leak into subjects or bodies.
     */
    private String buildTemplate(Map<String, Object> context, String template) throws IOException {
        Writer writer = new StringWriter();
        templateRenderer.render(template, context, writer);
        return writer.toString().trim();
    }

    private Multipart buildImageMultipart(String body) throws IOException, EmailException, MessagingException {
        ImageHtmlEmail imageHtmlEmail = newImageHtmlEmail();
        URL baseUrl = new URL(urlManager.getJiraBaseUrlNotFromUserContext());
        // Relative image references in the body are loaded from the Jira base URL so they can be
        // embedded as inline parts.
        imageHtmlEmail.setDataSourceResolver(new DataSourceUrlResolver(baseUrl));
        imageHtmlEmail.setHostName(baseUrl.getHost());
        imageHtmlEmail.setHtmlMsg(body);
        imageHtmlEmail.setCharset("UTF-8");
        imageHtmlEmail.buildMimeMessage();

        MimeMessage mimeMessage = imageHtmlEmail.getMimeMessage();
        // Only the content of the built message is reused; its headers, including the addresses
        // set in newImageHtmlEmail, are discarded.
        return (Multipart) mimeMessage.getDataHandler().getContent();
    }

    private ImageHtmlEmail newImageHtmlEmail() throws EmailException {
        ImageHtmlEmail imageHtmlEmail = new ImageHtmlEmail();
        // commons-email will not build a MIME message without a recipient and a sender, so both
        // are set even though they never reach the queued Email.
        imageHtmlEmail.addTo("b@b.bb");
        imageHtmlEmail.setFrom("a@a.aa");
        return imageHtmlEmail;
    }
}
