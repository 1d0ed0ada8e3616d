// Stand-in for Firebase Auth (not served here): turns a Google ID token into a credential.
package com.google.firebase.auth;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

public class GoogleAuthProvider {
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(GoogleSignIn.getAccountForIdToken(idToken));
    }
}
