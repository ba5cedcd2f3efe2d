/* Stand-in for the host API (activity stream entry): only what the plug-in calls. */
package com.atlassian.streams.api;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.streams.api.common.ImmutableNonEmptyList;
import com.atlassian.streams.api.common.Option;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.joda.time.DateTime;

/** One entry of an activity stream, built from its Parameters; its renderer makes the HTML. */
public class StreamsEntry {
    private final URI id;
    private final DateTime postedDate;
    private final ImmutableNonEmptyList<UserProfile> authors;
    private final URI alternateLinkUri;
    private final Renderer renderer;
    private final List<ActivityObject> activityObjects;
    private final String applicationType;
    private final ActivityVerb verb;
    private final List<Link> links;

    /** @param i18nResolver not needed by this stand-in: entries hold no localised text */
    public StreamsEntry(Parameters params, I18nResolver i18nResolver) {
        this.id = Objects.requireNonNull(params.id, "id");
        this.postedDate = Objects.requireNonNull(params.postedDate, "postedDate");
        this.authors = Objects.requireNonNull(params.authors, "authors");
        this.alternateLinkUri = params.alternateLinkUri;
        this.renderer = Objects.requireNonNull(params.renderer, "renderer");
        this.activityObjects = Collections.unmodifiableList(new ArrayList<>(params.activityObjects));
        this.applicationType = params.applicationType;
        this.verb = params.verb;
        this.links = Collections.unmodifiableList(new ArrayList<>(params.links));
    }

    public static Parameters params() {
        return new Parameters();
    }

    public URI getId() {
        return id;
    }

    public DateTime getPostedDate() {
        return postedDate;
    }

    public ImmutableNonEmptyList<UserProfile> getAuthors() {
        return authors;
    }

    public URI getAlternateLinkUri() {
        return alternateLinkUri;
    }

    public Renderer getRenderer() {
        return renderer;
    }

    public List<ActivityObject> getActivityObjects() {
        return activityObjects;
    }

    public String getApplicationType() {
        return applicationType;
    }

    public ActivityVerb getVerb() {
        return verb;
    }

    public List<Link> getLinks() {
        return links;
    }

    /** The values of an entry; each call sets one and returns these parameters. */
    public static class Parameters {
        private URI id;
        private DateTime postedDate;
        private ImmutableNonEmptyList<UserProfile> authors;
        private URI alternateLinkUri;
        private Renderer renderer;
        private final List<ActivityObject> activityObjects = new ArrayList<>();
        private String applicationType;
        private ActivityVerb verb;
        private final List<Link> links = new ArrayList<>();

        private Parameters() {
        }

        public Parameters id(URI id) {
            this.id = id;
            return this;
        }

        public Parameters postedDate(DateTime postedDate) {
            this.postedDate = postedDate;
            return this;
        }

        public Parameters authors(ImmutableNonEmptyList<UserProfile> authors) {
            this.authors = authors;
            return this;
        }

        public Parameters alternateLinkUri(URI alternateLinkUri) {
            this.alternateLinkUri = alternateLinkUri;
            return this;
        }

        public Parameters renderer(Renderer renderer) {
            this.renderer = renderer;
            return this;
        }

        public Parameters addActivityObject(ActivityObject activityObject) {
            this.activityObjects.add(Objects.requireNonNull(activityObject, "activityObject"));
            return this;
        }

        public Parameters applicationType(String applicationType) {
            this.applicationType = applicationType;
            return this;
        }

        public Parameters verb(ActivityVerb verb) {
            this.verb = verb;
            return this;
        }

        public Parameters addLink(URI href, String rel, Option<String> title) {
            this.links.add(new Link(href, rel, title));
            return this;
        }
    }

    /** A link of an entry: target, relation and optional title. */
    public static class Link {
        private final URI href;
        private final String rel;
        private final Option<String> title;

        public Link(URI href, String rel, Option<String> title) {
            this.href = Objects.requireNonNull(href, "href");
            this.rel = Objects.requireNonNull(rel, "rel");
            this.title = title == null ? Option.<String>none() : title;
        }

        public URI getHref() {
            return href;
        }

        public String getRel() {
            return rel;
        }

        public Option<String> getTitle() {
            return title;
        }
    }

    /** The object of an activity, such as a commit. */
    public static class ActivityObject {
        private final String id;
        private final URI alternateLinkUri;
        private final ActivityObjectType activityObjectType;

        public ActivityObject(Parameters params) {
            this.id = params.id;
            this.alternateLinkUri = params.alternateLinkUri;
            this.activityObjectType = params.activityObjectType;
        }

        public static Parameters params() {
            return new Parameters();
        }

        public String getId() {
            return id;
        }

        public URI getAlternateLinkUri() {
            return alternateLinkUri;
        }

        public ActivityObjectType getActivityObjectType() {
            return activityObjectType;
        }

        /** The values of an activity object; each call sets one and returns these parameters. */
        public static class Parameters {
            private String id;
            private URI alternateLinkUri;
            private ActivityObjectType activityObjectType;

            private Parameters() {
            }

            public Parameters id(String id) {
                this.id = id;
                return this;
            }

            public Parameters alternateLinkUri(URI alternateLinkUri) {
                this.alternateLinkUri = alternateLinkUri;
                return this;
            }

            public Parameters activityObjectType(ActivityObjectType activityObjectType) {
                this.activityObjectType = activityObjectType;
                return this;
            }
        }
    }

    /** Makes the HTML of an entry. */
    public interface Renderer {
        Html renderTitleAsHtml(StreamsEntry entry);

        Option<Html> renderSummaryAsHtml(StreamsEntry entry);

        Option<Html> renderContentAsHtml(StreamsEntry entry);

        Option<Html> renderSummaryAsHtml(URI baseUri, StreamsEntry entry);

        Option<Html> renderContentAsHtml(URI baseUri, StreamsEntry entry);
    }
}
