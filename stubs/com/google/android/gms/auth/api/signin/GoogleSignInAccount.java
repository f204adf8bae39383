/*
 * Stand-in for a Google sign-in account (sign-in services are not rebuilt here): a signed-in
 * result's account; the SDK reads nothing from it.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    GoogleSignInAccount() {
    }
}
