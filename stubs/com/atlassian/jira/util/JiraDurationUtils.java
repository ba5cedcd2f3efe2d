/* Stand-in for the host API (duration formatting): only what the plug-in calls. */
package com.atlassian.jira.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class JiraDurationUtils {
    private JiraDurationUtils() {
    }

    public interface DurationFormatter {
        /** Formats a duration given in seconds. */
        String format(Long seconds, Locale locale);
    }

    /**
     * Formats a duration as days, hours and minutes (a day having the given number of hours),
     * leaving out the zero parts, through the texts "duration.days", "duration.hours" and
     * "duration.minutes" ({0} is the number).
     */
    public static class DaysDurationFormatter implements DurationFormatter {
        private final BigDecimal hoursPerDay;
        private final I18nHelper i18n;

        public DaysDurationFormatter(BigDecimal hoursPerDay, I18nHelper i18n) {
            this.hoursPerDay = hoursPerDay;
            this.i18n = i18n;
        }

        @Override
        public String format(Long seconds, Locale locale) {
            if (seconds == null) {
                return "";
            }
            long secondsPerDay = hoursPerDay.multiply(BigDecimal.valueOf(3600)).longValue();
            long rest = Math.max(0, seconds);
            long days = rest / secondsPerDay;
            rest -= days * secondsPerDay;
            long hours = rest / 3600;
            long minutes = (rest % 3600) / 60;
            List<String> parts = new ArrayList<>();
            if (days > 0) {
                parts.add(i18n.getText("duration.days", days));
            }
            if (hours > 0) {
                parts.add(i18n.getText("duration.hours", hours));
            }
            if (minutes > 0 || parts.isEmpty()) {
                parts.add(i18n.getText("duration.minutes", minutes));
            }
            return String.join(", ", parts);
        }
    }
}
