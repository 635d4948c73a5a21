// Stand-in for Google Sign-In: the options a sign-in client is built with.
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false);

    /**
     * Keeps only the e-mail request; real options also hold scopes.
     */
    private final boolean mEmailRequested;

    private GoogleSignInOptions(boolean emailRequested) {
        mEmailRequested = emailRequested;
    }

    public static final class Builder {
        private boolean mEmailRequested;

        public Builder(GoogleSignInOptions options) {
            mEmailRequested = options.mEmailRequested;
        }

        public Builder requestEmail() {
            mEmailRequested = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(mEmailRequested);
        }
    }
}
