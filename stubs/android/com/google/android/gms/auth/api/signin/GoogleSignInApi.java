// Stand-in for Google Sign-In's GoogleSignInApi (Play services are not here): a plain sign-in intent, and the result read from the returned intent.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    /** Extra of the returned intent that holds the account's display name, next to its email. */
    public static final String EXTRA_DISPLAY_NAME = "displayName";

    public Intent getSignInIntent(GoogleApiClient client) {
        // Only an action, where Play services' intent opens its account picker.
        return new Intent(ACTION_SIGN_IN);
    }

    /**
     * Success only when the returned intent carries an account: its email under
     * {@link AccountManager#KEY_ACCOUNT_NAME}, and a display name under {@link #EXTRA_DISPLAY_NAME}.
     */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String email = data != null ? data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) : null;
        if (email == null || email.isEmpty()) {
            return new GoogleSignInResult(null, new Status(Status.SIGN_IN_CANCELLED));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(email, data.getStringExtra(EXTRA_DISPLAY_NAME));
        return new GoogleSignInResult(account, new Status(Status.SUCCESS));
    }
}
