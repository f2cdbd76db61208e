package com.telvolia.bleepaper.config;

/**
 * Server registration stored as Gson JSON in the preferences. rabbitMQConnect is boxed so that a
 * cleared config (no-arg constructor) keeps it null, which reads as "not registered".
 */
public class ServerConfig {
    private String url;
    private String username;
    private String password;
    private String version;
    private Boolean rabbitMQConnect;

    /**
     * Leaves every field null.
     */
    public ServerConfig() {

    }

    /**
     * version and rabbitMQConnect stay null until the server version has been checked.
     */
    public ServerConfig(String url, String username, String password) {
        this.url = url;
        this.username = username;
        this.password = password;
    }

    public String getUrl() {
        return url;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Boolean getRabbitMQConnect() {
        return rabbitMQConnect;
    }

    public void setRabbitMQConnect(Boolean rabbitMQConnect) {
        this.rabbitMQConnect = rabbitMQConnect;
    }
}
