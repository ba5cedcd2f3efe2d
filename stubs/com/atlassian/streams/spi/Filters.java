/* Stand-in for the host API (activity stream filter helpers): only what the plug-in calls. */
package com.atlassian.streams.spi;

import com.atlassian.streams.api.StreamsFilterType;
import com.atlassian.streams.api.common.Pair;

import java.util.LinkedHashSet;
import java.util.Set;

/** Reads the values out of one filter's conditions. */
public final class Filters {
    private Filters() {
    }

    /** @return the values of the IS conditions; empty when there are none */
    public static Set<String> getIsValues(Iterable<Pair<StreamsFilterType.Operator, Iterable<String>>> filters) {
        return values(filters, StreamsFilterType.Operator.IS);
    }

    /** @return the values of the NOT conditions; empty when there are none */
    public static Set<String> getNotValues(Iterable<Pair<StreamsFilterType.Operator, Iterable<String>>> filters) {
        return values(filters, StreamsFilterType.Operator.NOT);
    }

    private static Set<String> values(Iterable<Pair<StreamsFilterType.Operator, Iterable<String>>> filters,
                                      StreamsFilterType.Operator operator) {
        Set<String> values = new LinkedHashSet<>();
        if (filters != null) {
            for (Pair<StreamsFilterType.Operator, Iterable<String>> filter : filters) {
                if (filter.first() == operator && filter.second() != null) {
                    for (String value : filter.second()) {
                        values.add(value);
                    }
                }
            }
        }
        return values;
    }
}
