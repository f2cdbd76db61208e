/*
 * Holds process-wide settings in a lazily created singleton: a user directory name, the template
 * directory name derived from it, and a ServerConfig.
 */
package com.telvolia.bleepaper.config;

public class SystemConfig {
    public static SystemConfig instance;
    private String userDir = "Default";
    private String userDirTemplate;
    private ServerConfig serverConfig;

    private SystemConfig() {

    }

    /**
     * Creates the instance on the first call, checking again inside the class lock so that two
     * racing threads build only one.
     */
    public static SystemConfig getInstance() {
        if (instance == null) {
            synchronized (SystemConfig.class) {
                if (instance == null) {
                    instance = new SystemConfig();
                }
            }
        }
        return instance;
    }

    public String getUserDir() {
        return userDir;
    }

    /**
     * Derived from userDir on each call, so userDir "Default" gives "Default_template".
     */
    public String getUserDirTemplate() {
        return userDir + "_template";
    }

    /**
     * Keeps the text before the first @, so "abc@def" becomes "abc"; null or input without @
     * resets the name to Default.
     */
    public void setUserDir(String userDir) {
        if (userDir != null && userDir.indexOf("@") > -1) {
            this.userDir = userDir.split("@")[0];
        } else {
            this.userDir = "Default";
        }
    }

    public ServerConfig getServerConfig() {
        return serverConfig;
    }

    public void setServerConfig(ServerConfig sConfig) {
        serverConfig = sConfig;
    }
}
