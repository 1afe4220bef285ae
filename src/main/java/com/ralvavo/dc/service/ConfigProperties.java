/*
 * Loads settings once from dc.properties on the classpath and lets JVM system properties override
 * any entry. It also holds the admin user found at startup.
 */
package com.ralvavo.dc.service;

import com.ralvavo.dc.dao.UserModel;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class ConfigProperties {

    private final Properties properties = new Properties();
    private UserModel adminUserModel;

    public ConfigProperties() {
        try (InputStream in = ConfigProperties.class.getResourceAsStream("/dc.properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String get(String name) {
        // With -Ddc.tcp.port=9000 set, get("dc.tcp.port") returns "9000" whatever the file says.
        // With neither source set, it returns null.
        return System.getProperty(name, properties.getProperty(name));
    }

    public Integer TCP_PORT() {
        // A missing or non-numeric value makes this throw NumberFormatException.
        return Integer.valueOf(get("dc.tcp.port"));
    }

    public int ENV_PRODUCTION() {
        return Integer.parseInt(get("dc.env.production"));
    }

    public UserModel ADMIN_USER_MODEL() {
        return adminUserModel;
    }

    public void setAdminUserModel(UserModel adminUserModel) {
        this.adminUserModel = adminUserModel;
    }
}
