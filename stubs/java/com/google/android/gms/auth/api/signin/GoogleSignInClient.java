// Stand-in for Google Sign-In: the client; its sign-in intent opens the stand-in sign-in screen.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

public final class GoogleSignInClient {
    private static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final Context mContext;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        mContext = context;
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN).setClass(mContext, SignInHubActivity.class);
    }

    public void signOut() {
    }
}
