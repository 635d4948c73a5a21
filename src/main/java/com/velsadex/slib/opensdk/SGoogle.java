/*
 * Wraps Google Sign-In as a process-wide singleton. The constructor builds one GoogleSignInClient
 * that asks for the default profile plus email, and signIn shows a hint view and launches the
 * sign-in intent. The hosting activity must pass its results to onActivityResult.
 * handleSignInResult then hides the hint, copies the account into an SUserAcc of type "gg", saves
 * it and reports to the registered EventHandler. mTipView is shared between signIn and the result
 * handling, and the handler must be set before the result arrives or the outcome goes unreported.
 */
package com.velsadex.slib.opensdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SUserAcc;

public class SGoogle {
    private static final boolean DEBUG = false;
    private static final String TAG = "SGoogle";

    /**
     * Created on the first getInstance call; later calls ignore their context and reuse the client
     * built from the first one.
     */
    private static SGoogle sGoogle = null;
    private GoogleSignInClient mGoogleSignInClient;
    private EventHandler mEventHandler;
    private View mTipView;

    public static SGoogle getInstance(final Context context) {
        if (sGoogle == null) {
            sGoogle = new SGoogle(context);
        }
        return sGoogle;
    }

    private SGoogle(final Context context) {
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(context, gso);
    }

    /**
     * Only looks up and logs an already signed-in account; it changes no state and sends no event.
     */
    public void onStart(final Context context) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account != null) log("GoogleSignInAccount " + account);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored, so the caller can forward every activity result here.
        if (requestCode == SActivityBase.REQUEST_CODE_GOOGLE_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    public void signIn(final SActivityBase activity) {
        if (activity == null) return;

        // Kept in a field so handleSignInResult can hide it once the result returns; it stays
        // visible until then.
        mTipView = activity.findViewById(R.id.slib_login_tv_gg_info);
        mTipView.setVisibility(View.VISIBLE);
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        activity.startActivityForResult(signInIntent, SActivityBase.REQUEST_CODE_GOOGLE_SIGN_IN);
    }

    public void logout() {
        mGoogleSignInClient.signOut();
    }

    /**
     * The hint is cleared before the result is read, so it disappears on success and on failure
     * alike.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        if (mTipView != null) {
            mTipView.setVisibility(View.GONE);
            mTipView = null;
        }
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            if (account != null) {
                String personName = account.getDisplayName();
                String personGivenName = account.getGivenName();
                String personFamilyName = account.getFamilyName();
                String personEmail = account.getEmail();
                String personId = account.getId();
                // Starts empty so a missing photo is stored as an empty string rather than null.
                String personPhoto = "";
                if (account.getPhotoUrl() != null) personPhoto = account.getPhotoUrl().toString();

                log("handleSignInResult: personName " + personName + " personGivenName " + personGivenName
                        + " personFamilyName " + personFamilyName + " personEmail " + personEmail
                        + " personId " + personId + " personPhoto " + personPhoto);

                // The saved record carries the Google id in siid along with the display name,
                // email and photo URL.
                SUserAcc userAcc = new SUserAcc();
                userAcc.type = "gg";
                userAcc.siid = personId;
                userAcc.sitoken = "unknown";
                userAcc.siname = personName;
                userAcc.email = personEmail;
                userAcc.siavatar = personPhoto;
                userAcc.save();
                if (mEventHandler != null) mEventHandler.onLoggedIn();
            } else {
                if (mEventHandler != null) mEventHandler.onError("error", "no account info");
            }
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            log("signInResult:failed code=" + e.getStatusCode());
            // The status code is passed as text, so a code of 7 arrives as errMsg "7" with code
            // "error".
            if (mEventHandler != null) mEventHandler.onError("error", "" + e.getStatusCode());
        }
    }

    private static void log(String cont) {
        if (DEBUG) Log.i(TAG, cont);
    }

    public void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    public interface EventHandler {
        void onLoggedIn();
        void onError(String code, String errMsg);
    }
}
