/*
 * Shows a terms screen with a back button and two entries, user terms and privacy policy. Each
 * entry builds a URL from a base address passed through SHttpApi.serverUrl and adds the app's
 * group id, package name and language as query values, then opens SBrowserActivity with that title
 * and URL.
 */
package com.velsadex.slib.activity;

import android.os.Bundle;
import android.view.View;

import com.velsadex.slib.R;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.utils.SHttpApi;

public class STermsOfUseActivity extends SActivityBase {
    static final boolean DEBUG = false;
    private static final String TAG = "STermsOfUseActivity";

    private static void log(String cont) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the value is already in place while SActivityBase.onCreate
        // runs.
        passwordProtectLayResId = R.id.slib_tua_lay_password_protect;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_terms_of_use);

        findViewById(R.id.slib_tua_sib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back reports RESULT_CODE_CANCEL; the screen returns no data.
                setResult(RESULT_CODE_CANCEL);
                finish();
            }
        });

        findViewById(R.id.slib_tua_lay_user_terms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String title = getString(R.string.slib_user_terms);
                // Pieces are appended in a fixed order: with group id g, package p and language l,
                // the tail reads gid=g&pkg=p&lang=l.
                String consoleUrl = SHttpApi.serverUrl("https://www.sample-team.example/api/groups/web?page=user_terms&gid=") + SAppInfo.getGroupId(STermsOfUseActivity.this);
                String pkgUrl = consoleUrl + "&pkg=" + getApplicationInfo().packageName;
                String url = pkgUrl + "&lang=" + SAppInfo.getLang();
                // The same url string goes in both the third and fifth argument positions.
                SBrowserActivity.startActivity(STermsOfUseActivity.this, title, url, "", url);
            }
        });

        findViewById(R.id.slib_tua_lay_privacy_policy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String title = getString(R.string.slib_privacy_policy);
                // Built the same way as the user terms URL; only the page value in the base
                // address differs.
                String consoleUrl = SHttpApi.serverUrl("https://www.sample-team.example/api/groups/web?page=privacy&gid=") + SAppInfo.getGroupId(STermsOfUseActivity.this);
                String pkgUrl = consoleUrl + "&pkg=" + getApplicationInfo().packageName;
                String url = pkgUrl + "&lang=" + SAppInfo.getLang();
                SBrowserActivity.startActivity(STermsOfUseActivity.this, title, url, "", url);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
