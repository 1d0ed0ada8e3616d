// Stand-in for Google's sign-in service (not served here). The account comes only from the result
// Intent that Google's sign-in screen would return: extras id, email, displayName and photoUrl.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GoogleSignIn {
    private static final Map<String, GoogleSignInAccount> accountsByIdToken = new HashMap<>();

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if ((data == null) || (data.getStringExtra("email") == null)) {
            return Tasks.forException(new ApiException(new Status(12501)));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(data.getStringExtra("id"), UUID.randomUUID().toString(),
                data.getStringExtra("email"), data.getStringExtra("displayName"), data.getStringExtra("photoUrl"));
        accountsByIdToken.put(account.getIdToken(), account);
        return Tasks.forResult(account);
    }

    /** The account that an ID token was issued for, as Google's servers would tell Firebase. */
    public static GoogleSignInAccount getAccountForIdToken(String idToken) {
        return accountsByIdToken.get(idToken);
    }
}
