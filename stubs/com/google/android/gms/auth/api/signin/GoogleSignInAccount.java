// Stand-in for Google's sign-in service (not served here): the signed-in Google account.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {
    private final String id, idToken, email, displayName, photoUrl;

    GoogleSignInAccount(String id, String idToken, String email, String displayName, String photoUrl) {
        this.id = id;
        this.idToken = idToken;
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
    }

    public String getId() { return id; }

    /**
     * Always the stored token, unlike Google's class, which gives null unless the options
     * requested one.
     */
    public String getIdToken() { return idToken; }

    public String getEmail() { return email; }

    public String getDisplayName() { return displayName; }

    public Uri getPhotoUrl() { return (photoUrl == null) ? null : Uri.parse(photoUrl); }
}
