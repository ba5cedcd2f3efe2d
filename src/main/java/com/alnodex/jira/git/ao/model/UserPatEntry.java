/*
 * Active Objects entity for one user's credentials on one repository, found through the indexed,
 * non-null user and repo ids. The v13 upgrade writes AESCipher output into the E-prefixed columns
 * and then nulls the deprecated plain ones.
 */
package com.alnodex.jira.git.ao.model;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

import org.apache.commons.lang3.StringUtils;

@Preload
@Table("UsersPats")
public interface UserPatEntry extends Entity {

    @Indexed
    @NotNull
    Long getUserId();

    void setUserId(Long userId);

    @Indexed
    @NotNull
    Integer getRepoId();

    void setRepoId(Integer repoId);

    @Deprecated
    String getPat();

    @Deprecated
    void setPat(String pat);

    String getEPat();

    void setEPat(String ePat);

    String getUsername();

    void setUsername(String username);

    @Deprecated
    String getPassword();

    @Deprecated
    void setPassword(String password);

    String getEPassword();

    void setEPassword(String ePassword);

    /**
     * True only if the username, encrypted password and encrypted PAT are all null or empty; the
     * deprecated plain columns are ignored.
     */
    default boolean isEmpty() {
        return StringUtils.isEmpty(getUsername()) && StringUtils.isEmpty(getEPassword()) && StringUtils.isEmpty(getEPat());
    }
}
