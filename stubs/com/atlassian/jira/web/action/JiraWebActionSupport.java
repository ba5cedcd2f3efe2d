/* Stand-in for the host API (base of web actions): only what the plug-in calls. */
package com.atlassian.jira.web.action;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.I18nHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import webwork.action.ServletActionContext;

/**
 * Base of the actions. The host fills the setters from the request, calls execute() (or a
 * do&lt;Command&gt; method) and shows the view of the returned result; after NONE it sends the
 * redirect set by getRedirect, if any.
 */
public class JiraWebActionSupport implements I18nHelper {
    public static final String SUCCESS = "success";
    public static final String ERROR = "error";
    public static final String INPUT = "input";
    public static final String NONE = "none";

    protected final Logger log = LoggerFactory.getLogger(getClass());

    private final Map<String, String> errors = new LinkedHashMap<>();
    private final List<String> errorMessages = new ArrayList<>();
    private String redirect;

    public JiraWebActionSupport() {
    }

    /** Runs doValidation, then doExecute when no error was added; INPUT when one was. */
    public String execute() throws Exception {
        doValidation();
        if (hasAnyErrors()) {
            return INPUT;
        }
        return doExecute();
    }

    protected void doValidation() {
    }

    protected String doExecute() throws Exception {
        return SUCCESS;
    }

    /** An error of a form field; one without a field is an error message. */
    public void addError(String field, String message) {
        if (field == null) {
            addErrorMessage(message);
        } else {
            errors.put(field, message);
        }
    }

    public void addErrorMessage(String message) {
        errorMessages.add(message);
    }

    /** The stand-in views show no reason, only the message. */
    public void addErrorMessage(String message, ErrorCollection.Reason reason) {
        addErrorMessage(message);
    }

    public Map<String, String> getErrors() {
        return errors;
    }

    public Collection<String> getErrorMessages() {
        return errorMessages;
    }

    public void setErrorMessages(Collection<String> messages) {
        errorMessages.clear();
        errorMessages.addAll(messages);
    }

    public boolean hasAnyErrors() {
        return !errors.isEmpty() || !errorMessages.isEmpty();
    }

    public boolean getHasErrors() {
        return !errors.isEmpty();
    }

    public boolean getHasErrorMessages() {
        return !errorMessages.isEmpty();
    }

    /** Redirects to a URL of this host. */
    public String getRedirect(String url) {
        return getRedirect(url, false);
    }

    /**
     * Sets the redirect the host sends and returns NONE. A URL to another site (with a scheme or
     * starting with "//") is refused with an error unless allowUnsafe is true.
     */
    public String getRedirect(String url, boolean allowUnsafe) {
        if (!allowUnsafe && (url.startsWith("//") || url.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*"))) {
            addErrorMessage("Redirect to another site refused: " + url);
            return ERROR;
        }
        redirect = url;
        return NONE;
    }

    /** The URL set by getRedirect, or null. */
    public String getRedirectUrl() {
        return redirect;
    }

    public HttpServletRequest getHttpRequest() {
        return ServletActionContext.getRequest();
    }

    public ApplicationUser getLoggedInUser() {
        return ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser();
    }

    public I18nHelper getI18nHelper() {
        return ComponentAccessor.getJiraAuthenticationContext().getI18nHelper();
    }

    @Override
    public Locale getLocale() {
        return getI18nHelper().getLocale();
    }

    @Override
    public String getText(String key) {
        return getI18nHelper().getText(key);
    }

    @Override
    public String getText(String key, Object... params) {
        return getI18nHelper().getText(key, params);
    }

    /** The date formatter of the logged-in user. */
    public DateTimeFormatter getDateTimeFormatter() {
        return ComponentAccessor.getComponent(DateTimeFormatterFactory.class).formatter().forLoggedInUser();
    }
}
