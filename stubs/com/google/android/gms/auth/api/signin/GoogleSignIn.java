/*
 * Stand-in for Google sign-in (sign-in services are not rebuilt here). A sign-in result succeeds
 * when its intent carries the signed-in account's email under EXTRA_ACCOUNT_EMAIL, as the sign-in
 * screen would return it; any other result fails with ApiException.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    public static final String EXTRA_ACCOUNT_EMAIL = "googleSignInAccount";
    /** Status code of a sign-in that did not complete (Google's SIGN_IN_FAILED). */
    public static final int SIGN_IN_FAILED = 12500;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT_EMAIL);
        if (TextUtils.isEmpty(email)) {
            return new Task<>(null, new ApiException(SIGN_IN_FAILED));
        }
        return new Task<>(new GoogleSignInAccount(), null);
    }
}
