/*
 * Holds a user name and password pair that either constructor or the setters fill in, with no
 * checks, so either value may be null.
 */
package com.telmezo.ams.channelauth;

/**
 * A user name and password pair for a channel sign-in.
 */
public class Credentials {

    private String username;
    private String password;

    /**
     * Leaves both values null until the setters are called.
     */
    public Credentials() {
    }

    public Credentials(String username, String password) {
	this.username = username;
	this.password = password;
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
	this.password = password;
    }
}
