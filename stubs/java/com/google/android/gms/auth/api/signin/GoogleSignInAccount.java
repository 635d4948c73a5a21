// Stand-in for Google Sign-In: a signed-in account (none is ever signed in with the stand-in).
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public final class GoogleSignInAccount {
    private String mId;
    private String mEmail;
    private String mDisplayName;
    private String mGivenName;
    private String mFamilyName;
    private Uri mPhotoUrl;

    private GoogleSignInAccount() {
    }

    public String getId() {
        return mId;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getGivenName() {
        return mGivenName;
    }

    public String getFamilyName() {
        return mFamilyName;
    }

    public Uri getPhotoUrl() {
        return mPhotoUrl;
    }
}
