/*
 * Lets the user pick male or female and returns the choice as the activity result. The result is
 * preset to RESULT_CODE_CANCEL, so leaving any other way reports cancel. Tapping either row tints
 * it with SEL_EFFECT_COLOR, sets RESULT_CODE_MALE or RESULT_CODE_FEMALE, and finishes. Callers
 * start it through startActivityForResult and match on REQUEST_CODE_SET_GENDER.
 */
package com.velsadex.slib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.velsadex.slib.R;

public class SGenderSelActivity extends SActivityBase {
    private static final String TAG = "SGenderSelActivity";
    static final boolean DEBUG = false;
    private static void log(String cont) {
        if (DEBUG) Log.i(TAG, cont);
    }

    private static final int SEL_EFFECT_COLOR = 0xFFF0F0F0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the base onCreate already sees this layout id.
        passwordProtectLayResId = R.id.slib_gsa_lay_password_protect;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_gender_sel);

        findViewById(R.id.slib_gsa_sib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SGenderSelActivity.this.finish();
            }
        });
        findViewById(R.id.slib_gsa_lay_male).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setBackgroundColor(SEL_EFFECT_COLOR);
                SGenderSelActivity.this.setResult(RESULT_CODE_MALE);
                SGenderSelActivity.this.finish();
            }
        });
        findViewById(R.id.slib_gsa_lay_female).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setBackgroundColor(SEL_EFFECT_COLOR);
                SGenderSelActivity.this.setResult(RESULT_CODE_FEMALE);
                SGenderSelActivity.this.finish();
            }
        });

        // Set last as the default result; a later tap on a row replaces it before finish.
        setResult(RESULT_CODE_CANCEL);
    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_fade_out);
    }

    public static void startActivityForResult(SActivityBase owner) {
        if (owner == null) return;
        Intent intent = new Intent(owner, SGenderSelActivity.class);
        // This fade matches the fade played in onPause when the screen closes.
        owner.startActivityForResult(intent, REQUEST_CODE_SET_GENDER);
        owner.overridePendingTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_fade_out);
    }
}
