package com.velsadex.slib.opensdk;

import android.content.Context;
import android.content.Intent;

import com.velsadex.slib.activity.SActivityBase;

/**
 * Base of the QQ sign-in wrapper (ad.opensdk.SQqSdk); the login screens talk to QQ only through
 * these calls.
 */
public abstract class SQqSdkBase {
    public interface EventHandler {
        void onLoggedIn();
        void onError(String err, String errorDetail);
    }

    public abstract void logout(final Context context);
    public abstract void signIn(final SActivityBase host);
    public abstract void setEventHandler(EventHandler handler);
    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
}
