// Stand-in for Google Sign-In's entry point (host service, not rebuilt): reads the sign-in result intent.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;

public final class Auth {

    public static final SignInApi GoogleSignInApi = new SignInApi();

    private Auth() {
    }

    public static final class SignInApi {
        private SignInApi() {
        }

        /** The result of the account that GoogleSignIn.resultIntent put into data; no account (or no data) fails. */
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            return GoogleSignIn.resultFromIntent(data);
        }
    }
}
