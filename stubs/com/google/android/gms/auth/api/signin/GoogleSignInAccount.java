// Stand-in for Google Sign-In (a sign-in service, not rebuilt here): only the members the Drive screens call.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

/** The signed-in Google account, named by its e-mail address. */
public class GoogleSignInAccount {
    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public Account getAccount() {
        return new Account(email, "com.google");
    }

    public String getEmail() {
        return email;
    }
}
