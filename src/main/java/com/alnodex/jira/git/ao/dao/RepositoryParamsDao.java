/*
 * Key-value parameter store per repository, where only get, set and remove-all are abstract and
 * the typed getters fall back to a default.
 */
package com.alnodex.jira.git.ao.dao;

public interface RepositoryParamsDao {

    /**
     * @return null if there is no such entry or entry has null value
     */
    String getValue(int repoId, String paramName);

    void setValue(int repoId, String paramName, String newValue);


    void removeByRepoId(int repoId);

    default String getValueWithDefault(int repoId, String paramName, String defaultValue){
        String value = getValue(repoId, paramName);
        return value != null ? value : defaultValue;
    }

    /**
     * Integer.parseInt also throws NumberFormatException on null, so a missing entry, a null value
     * or text like "12a" all yield defaultValue, while "12" yields 12.
     */
    default int getIntValueWithDefault(int repoId, String paramName, int defaultValue){
        String value = getValue(repoId, paramName);
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException nfe) {
            return defaultValue;
        }
    }

    default long getLongValueWithDefault(int repoId, String paramName, long defaultValue){
        String value = getValue(repoId, paramName);
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException nfe) {
            return defaultValue;
        }
    }

}
