package com.alnodex.jira.git.rest.repository;

import com.alnodex.jira.git.utils.AESCipher;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Body of PUT /repository/{id}/pat: a personal access token, or a user name and password (AWS
 * credentials). The setters of pat and password encrypt, so after JSON binding the getters
 * return ciphertext, which the endpoint wraps in EncryptedString as is.
 */
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class PatRequest {
    private String pat;
    private String username;
    private String password;

    public String getPat() {
        return pat;
    }

    public void setPat(String pat) {
        this.pat = AESCipher.encrypt(pat);
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = AESCipher.encrypt(password);
    }
}
