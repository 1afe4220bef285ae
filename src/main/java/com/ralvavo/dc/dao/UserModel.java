/*
 * User record of which only the id is read and the username set.
 */
package com.ralvavo.dc.dao;

public class UserModel {

    private String id;
    private String username;

    public String getId() {
        return id;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
