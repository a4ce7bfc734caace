// Stand-in for Google Sign-In's result (host service, not rebuilt): succeeds when it holds an account.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInResult {

    private final GoogleSignInAccount account;

    GoogleSignInResult(GoogleSignInAccount account) {
        this.account = account;
    }

    /** The status as text: SUCCESS, or SIGN_IN_CANCELLED when no account was chosen. */
    public String getStatus() {
        return isSuccess() ? "SUCCESS" : "SIGN_IN_CANCELLED";
    }

    public boolean isSuccess() {
        return account != null;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }
}
