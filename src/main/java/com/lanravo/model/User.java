package com.lanravo.model;

/**
 * The logged-in user.
 */
public class User {
    private String id;

    public String getId() {
        return id;
    }
}
