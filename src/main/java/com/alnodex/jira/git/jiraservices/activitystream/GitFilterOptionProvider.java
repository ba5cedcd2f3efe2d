/*
 * Supplies the activity-stream filter choices for Git commits: no extra filter options, and one
 * activity, posting a commit. The constructor builds a converter from the I18n resolver and a
 * message-key prefix. getActivities maps the fixed activity list through that converter, so the
 * labels are resolved with the injected resolver.
 */
package com.alnodex.jira.git.jiraservices.activitystream;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.streams.api.ActivityObjectType;
import com.atlassian.streams.api.ActivityVerb;
import com.atlassian.streams.api.ActivityVerbs;
import com.atlassian.streams.api.common.Pair;
import com.atlassian.streams.spi.ActivityOptions;
import com.atlassian.streams.spi.StreamsFilterOption;
import com.atlassian.streams.spi.StreamsFilterOptionProvider;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

public class GitFilterOptionProvider implements StreamsFilterOptionProvider {

  /**
   * The single commit/post pair offered as a filterable activity; it is immutable, so all
   * instances share it.
   */
  private static final Iterable<Pair<ActivityObjectType, ActivityVerb>> ACTIVITIES =
      ImmutableList.of(Pair.pair(GitActivityObjectTypes.commit(), ActivityVerbs.post()));

  private final Function<Pair<ActivityObjectType, ActivityVerb>, StreamsFilterOptionProvider.ActivityOption> toActivityOption;

  public GitFilterOptionProvider(I18nResolver i18nResolver) {
    // Fails at once with a NullPointerException naming "i18nResolver" when none is injected,
    // rather than later inside the transform.
    this.toActivityOption =
        ActivityOptions.toActivityOption(Preconditions.checkNotNull(i18nResolver, "i18nResolver"), "bbb.gp.activity.stream.filter");
  }

  @Override
  public Iterable<StreamsFilterOption> getFilterOptions() {
    return ImmutableList.of();
  }

  @Override
  public Iterable<StreamsFilterOptionProvider.ActivityOption> getActivities() {
    // Iterables.transform returns a lazy view, so each label is converted every time the result is
    // iterated, not once here.
    return Iterables.transform(ACTIVITIES, toActivityOption);
  }
}
