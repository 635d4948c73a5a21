// Stand-in for Google Sign-In: the client; no sign-in service is present, so its intent opens nothing real.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

public final class GoogleSignInClient {
    private static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final Context mContext;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        mContext = context;
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN).setPackage(mContext.getPackageName());
    }

    public void signOut() {
    }
}
