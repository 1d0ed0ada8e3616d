package com.talterel.codesender.models;

/**
 * The record stored at users/<emailmd5>. The browser extension sets extensionEnabled.
 */
public class ModelUser {
    public String uid;
    public String email;
    public boolean extensionEnabled = false;

    public ModelUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }
}
