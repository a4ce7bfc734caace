// Stand-in for Google Sign-In's client (host service, not rebuilt): the sign-in intent carries the options.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
                .putExtra("serverClientId", options.serverClientId)
                .putExtra("requestEmail", options.requestEmail);
    }

    /** The stand-in keeps no signed-in account, so signing out always completes. */
    public Task<Void> signOut() {
        return new Task<>(null);
    }
}
