/*
 * Stand-in for the Google sign-in client (sign-in services are not rebuilt here): its sign-in
 * intent names the sign-in screen that a host would show; nothing here answers it.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN);
    }
}
