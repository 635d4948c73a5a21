// Stand-in for Google Sign-In: the screen its sign-in intent opens; nobody signs in here, so it
// answers at once as the service does when the user backs out (RESULT_CANCELED, no account).
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.os.Bundle;

public final class SignInHubActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
