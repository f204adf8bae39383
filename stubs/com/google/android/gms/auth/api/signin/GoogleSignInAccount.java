/*
 * Stand-in for a Google sign-in account (sign-in services are not rebuilt here): just the email
 * that the sign-in result carried.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
