// Stand-in for Google Sign-In's GoogleSignInOptions (Play services are not here): the members the app calls.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    private GoogleSignInOptions() {
    }

    public static final class Builder {

        /**
         * The options are ignored; the SDK's builder copies them.
         */
        public Builder(GoogleSignInOptions options) {
        }

        /** The stand-in's accounts always carry their email. */
        public Builder requestEmail() {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
