// Stand-in for Firebase Auth (not served here): a user signed in with a Google account.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class FirebaseUser {
    private final GoogleSignInAccount account;

    FirebaseUser(GoogleSignInAccount account) {
        this.account = account;
    }

    public String getUid() { return account.getId(); }

    public String getEmail() { return account.getEmail(); }

    public String getDisplayName() { return account.getDisplayName(); }

    public Uri getPhotoUrl() { return account.getPhotoUrl(); }
}
