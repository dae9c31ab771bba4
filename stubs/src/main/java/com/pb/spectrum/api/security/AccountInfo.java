// Stand-in for the host platform; the class comment says what it replaces.
package com.pb.spectrum.api.security;

import java.io.Serializable;

/**
 * Stand-in for the host platform's security service: a user account.
 */
public class AccountInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String username;
    private String emailAddress;

    public AccountInfo() {
    }

    public AccountInfo(String username, String emailAddress) {
        this.username = username;
        this.emailAddress = emailAddress;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }
}
