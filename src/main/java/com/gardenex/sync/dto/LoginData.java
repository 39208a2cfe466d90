package com.gardenex.sync.dto;

/**
 * Credentials sent to the server at sign-in, with the name and build of the application that signs
 * in.
 */
public class LoginData {
    private String username;
    private String password;
    private String application;
    private String applicationVersion;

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

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }

    public void setApplicationVersion(String applicationVersion) {
        this.applicationVersion = applicationVersion;
    }
}
