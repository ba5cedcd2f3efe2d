/*
 * Supplies the context map for a Jira web fragment that renders a project's Git view. The
 * framework calls getContextMap with its render context, and this class adds an item marker and a
 * components map (i18n helper, a date formatter for the logged-in user, a holder of date styles
 * and the Soy renderer). It then hands everything to the injected data provider, whose map becomes
 * the result. init ignores its parameters, so the provider is configured only through constructor
 * injection.
 */
package com.alnodex.jira.git.services.projecttabpanels;

import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.web.ContextProvider;
import com.atlassian.soy.renderer.SoyTemplateRenderer;

import java.util.HashMap;
import java.util.Map;

public class GitProjectViewContextProvider implements ContextProvider {

    /**
     * Written into the caller's context under the "item" key on every getContextMap call.
     */
    private static final String ITEM = "git-project-view";

    private final GitProjectRevisionsDataProvider dataProvider;
    private final I18nHelper i18n;
    private final DateTimeFormatter dateTimeFormatter;
    private final SoyTemplateRenderer soyRenderer;

    public GitProjectViewContextProvider(GitProjectRevisionsDataProvider dataProvider, I18nHelper i18n,
            DateTimeFormatter dateTimeFormatter, SoyTemplateRenderer soyRenderer) {
        this.dataProvider = dataProvider;
        this.i18n = i18n;
        this.dateTimeFormatter = dateTimeFormatter;
        this.soyRenderer = soyRenderer;
    }

    @Override
    public void init(Map<String, String> map) {
        // nothing we care about here
    }

    /**
     * Not an override: the one-argument framework method funnels into this one, and the returned
     * map is exactly what the data provider builds, so any keys the template needs must be
     * produced there.
     */
    public Map<String, Object> getContextMap(ApplicationUser applicationUser, Map<String, Object> context,
            Map<String, Object> components) {
        return dataProvider.getData(applicationUser, context, components);
    }

    @Override
    public Map<String, Object> getContextMap(Map<String, Object> context) {
        // A missing "user" entry yields null, which is passed on as a null user; any other
        // non-ApplicationUser value makes the cast below throw ClassCastException.
        Object userObj = context.get("user");
        // The framework's context map is changed in place, so the caller also sees the "item"
        // entry afterwards.
        context.put("item", GitProjectViewContextProvider.ITEM);
        // A fresh components map is built on each call, so nothing is shared between renders.
        Map<String, Object> components = new HashMap<>();
        components.put("i18n", i18n);
        // With no formatter injected the entry is stored as null instead of failing; otherwise the
        // formatter is scoped to the current logged-in user on each call.
        components.put("dateFormatter",
                dateTimeFormatter == null ? dateTimeFormatter : dateTimeFormatter.forLoggedInUser());
        components.put("dateTimeStyle", new MockDateTimeStyle());
        components.put("soyRenderer", soyRenderer);
        return getContextMap((ApplicationUser) userObj, context, components);
    }

    /**
     * Exposes each DateTimeStyle constant through an instance getter whose name keeps the
     * constant's spelling, e.g. getTIME returns DateTimeStyle.TIME, so code that reads bean
     * getters from the components map can pick a style by name.
     */
    public static class MockDateTimeStyle {

        private final DateTimeStyle TIME = DateTimeStyle.TIME;
        private final DateTimeStyle DATE = DateTimeStyle.DATE;
        private final DateTimeStyle COMPLETE = DateTimeStyle.COMPLETE;
        private final DateTimeStyle RELATIVE = DateTimeStyle.RELATIVE;
        private final DateTimeStyle DATE_TIME_PICKER = DateTimeStyle.DATE_TIME_PICKER;
        private final DateTimeStyle DATE_PICKER = DateTimeStyle.DATE_PICKER;
        private final DateTimeStyle RELATIVE_WITH_TIME_ONLY = DateTimeStyle.RELATIVE_WITH_TIME_ONLY;
        private final DateTimeStyle RELATIVE_ALWAYS_WITH_TIME = DateTimeStyle.RELATIVE_ALWAYS_WITH_TIME;
        private final DateTimeStyle RELATIVE_WITHOUT_TIME = DateTimeStyle.RELATIVE_WITHOUT_TIME;
        private final DateTimeStyle ISO_8601_DATE_TIME = DateTimeStyle.ISO_8601_DATE_TIME;
        private final DateTimeStyle ISO_8601_DATE = DateTimeStyle.ISO_8601_DATE;
        private final DateTimeStyle RSS_RFC822_DATE_TIME = DateTimeStyle.RSS_RFC822_DATE_TIME;

        public DateTimeStyle getTIME() {
            return TIME;
        }

        public DateTimeStyle getDATE() {
            return DATE;
        }

        public DateTimeStyle getCOMPLETE() {
            return COMPLETE;
        }

        public DateTimeStyle getRELATIVE() {
            return RELATIVE;
        }

        public DateTimeStyle getDATE_TIME_PICKER() {
            return DATE_TIME_PICKER;
        }

        public DateTimeStyle getDATE_PICKER() {
            return DATE_PICKER;
        }

        public DateTimeStyle getRELATIVE_WITH_TIME_ONLY() {
            return RELATIVE_WITH_TIME_ONLY;
        }

        public DateTimeStyle getRELATIVE_ALWAYS_WITH_TIME() {
            return RELATIVE_ALWAYS_WITH_TIME;
        }

        public DateTimeStyle getRELATIVE_WITHOUT_TIME() {
            return RELATIVE_WITHOUT_TIME;
        }

        public DateTimeStyle getISO_8601_DATE_TIME() {
            return ISO_8601_DATE_TIME;
        }

        public DateTimeStyle getISO_8601_DATE() {
            return ISO_8601_DATE;
        }

        public DateTimeStyle getRSS_RFC822_DATE_TIME() {
            return RSS_RFC822_DATE_TIME;
        }
    }
}
