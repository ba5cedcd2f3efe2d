package com.alnodex.jira.git.utils.lucene;

import java.util.Collection;
import java.util.Set;

/**
 * Converts project ids to keys and applies the limit-git-data setting for permission checks.
 */
public interface ProjectKeysAssistent
{
    /**
     * Converts JIRA projectIds (long) to Projects keys (String).
     *
     * @param projectIds Set of project ids to convert from
     * @return Converted Set of project keys.
     */
    Set<String> convertToKeys(Set<Long> projectIds);

    /**
     * @param projectNames project keys to check
     * @param projects project keys to check against
     * @return true if the data should be suppressed by the limit git data setting
     */
    boolean shouldBeSuppressedByLimitGitDataSetting(Collection<String> projectNames, Collection<String> projects);
}
