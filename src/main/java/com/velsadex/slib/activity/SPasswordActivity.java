/*
 * Shows a numeric keypad that collects up to six digits, draws one dot per entered digit, and
 * checks or records a password depending on the request code in its launch intent. Check mode
 * compares the entry with SConfigsBase.getPassword(). Set-check verifies the current password and
 * then, unless only checking, opens a set screen. Set opens a repeat screen that carries the first
 * entry, and repeat compares against that entry. Each step is a separate instance started with
 * startActivityForResult, so results climb back through onActivityResult, where the set instance
 * saves the password once repeat succeeds.
 */
package com.velsadex.slib.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.android.SVibrate;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.login.SFindLocalPwdActivity;
import com.velsadex.slib.utils.SScreen;

import java.util.ArrayList;
import java.util.Collection;

public class SPasswordActivity extends SActivityBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "SPasswordActivity";

    /**
     * Intent keys: the request code that selects the mode, whether set-check should stop after
     * verifying, and the first entry passed to the repeat screen.
     */
    private static final String EXTRA_PASSWORD_REQUEST = "EXTRA_PASSWORD_REQUEST";
    private static final String EXTRA_PASSWORD_ONLY_CHECK = "EXTRA_PASSWORD_ONLY_CHECK";
    private static final String EXTRA_PASSWORD_INPUT = "EXTRA_PASSWORD_INPUT";

    /**
     * One view per possible digit, where index i shows the (i+1)th digit. inputDigit caps entry at
     * 6 to match this length, so both must change together.
     */
    private static final int[] DOT_V_ID = {
            R.id.slib_pwa_dot_1,
            R.id.slib_pwa_dot_2,
            R.id.slib_pwa_dot_3,
            R.id.slib_pwa_dot_4,
            R.id.slib_pwa_dot_5,
            R.id.slib_pwa_dot_6
    };

    private AnimatorSet mAnimatorSet;
    private Handler mHandler;
    /**
     * mRequest selects the mode. mTargetInput is what the entry must equal, and an empty target
     * means there is nothing to match.
     */
    private int mRequest;
    private String mTitle = "";
    private String mInput = "";
    private String mTargetInput = "";
    private boolean mOnlyCheck = false;
    /**
     * True while the mismatch animation runs or waits to start. inputDigit ignores keys until the
     * animation's end listener clears it.
     */
    private boolean mErrorAnimPlaying = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        log("PASS onCreate");
        // Set before super.onCreate so it is already in place while the base class's onCreate
        // runs.
        isPasswordActivity = true;
        SScreen.setTranslucentStatusBar(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_password);

        findViewById(R.id.slib_pwa_sib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back from check mode reports a cancel so the caller can tell the password was
                // not entered; other modes report a plain close.
                if (mRequest == REQUEST_CODE_PWD_CHECK) {
                    setResult(RESULT_CODE_SPX_PASSWORD_CANCEL);
                } else {
                    setResult(RESULT_CODE_CLOSE);
                }
                finish();
            }
        });

        findViewById(R.id.slib_pwa_sib_check).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                check();
            }
        });

        findViewById(R.id.slib_pwa_stb_0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDigit(0);
            }
        });
        findViewById(R.id.slib_pwa_stb_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDigit(1);
            }
        });
        findViewById(R.id.slib_pwa_stb_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDigit(2);
            }
        });
        findViewById(R.id.slib_pwa_stb_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDigit(3);
            }
        });
        findViewById(R.id.slib_pwa_stb_4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDigit(4);
            }
        });
        findViewById(R.id.slib_pwa_stb_5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDigit(5);
            }
        });
        findViewById(R.id.slib_pwa_stb_6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDigit(6);
            }
        });
        findViewById(R.id.slib_pwa_stb_7).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDigit(7);
            }
        });
        findViewById(R.id.slib_pwa_stb_8).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDigit(8);
            }
        });
        findViewById(R.id.slib_pwa_stb_9).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputDigit(9);
            }
        });
        findViewById(R.id.slib_pwa_stb_del).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 is the delete key's code for inputDigit.
                inputDigit(-1);
            }
        });
    }

    @Override
    public void onStart() {
        log("PASS onStart");
        super.onStart();
    }

    @Override
    public void onResume() {
        log("PASS onResume");
        super.onResume();

        setupSystemBars(this, R.id.slib_pwa_lay_status_bar, 0);

        // Extras are reread on every resume, so mode, title and target follow the launch intent
        // each time the screen returns to the foreground.
        parseIntentExtra();

        View vForget = findViewById(R.id.slib_pwa_stb_forget);

        // The forget option is offered only when checking, and only if a stored account has a
        // positive id and an email.
        if (mRequest == REQUEST_CODE_PWD_CHECK) {
            SUserAcc acc = new SUserAcc();
            acc.load();
            if (acc.id > 0 && !acc.email.isEmpty()) {
                vForget.setVisibility(View.VISIBLE);
            } else {
                vForget.setVisibility(View.GONE);
            }
            // Default result if the screen is left any other way, such as the system back key.
            // Paths that succeed overwrite it.
            setResult(RESULT_CODE_SPX_PASSWORD_CANCEL);
        } else {
            vForget.setVisibility(View.GONE);
            setResult(RESULT_CODE_CLOSE);
        }

        vForget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SFindLocalPwdActivity.startActivityForResult(SPasswordActivity.this);
            }
        });

        log(mTargetInput);
        // With no stored password, a check passes at once. Set-check calls check(), which accepts
        // the empty input against the empty target and then either finishes or moves on to the set
        // screen.
        if (mTargetInput.isEmpty()) {
            if (mRequest == REQUEST_CODE_PWD_CHECK) {
                setResult(RESULT_CODE_OK);
                finish();
            } else if (mRequest == REQUEST_CODE_PWD_SET_CHECK) {
                check();
            }
        }

        ((TextView)findViewById(R.id.slib_pwa_tv_title)).setText(mTitle);

        // Clears a flag that may have been left set if the error animation was cut off while
        // paused, then redraws the dots from mInput.
        mErrorAnimPlaying = false;
        updateDots();
    }

    @Override
    public void onPause() {
        log("PASS onPause");
        super.onPause();

        // Stops any running dot animation and the delayed start of the error animation, so neither
        // fires while the screen is hidden.
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }

        // Fade-out exit that pairs with the fade-in used by the static starters.
        overridePendingTransition(R.anim.anim_activity_stay_put, R.anim.anim_activity_fade_out);
    }

    @Override
    public void onDestroy() {
        log("PASS onDestroy");
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        log("requestCode " + requestCode);
        // A set screen started from set-check has finished. Its result, either OK after a
        // confirmed repeat or a close, is passed straight up.
        if (requestCode == REQUEST_CODE_PWD_SET) {
            setResult(resultCode);
            finish();
        } else if (requestCode == REQUEST_CODE_PWD_REPEAT) {
            // This instance is the set screen, so mInput still holds the new password. It is
            // stored only once the repeat screen reports a match.
            if (resultCode == RESULT_CODE_OK) {
                SConfigsBase.setPassword(mInput);
                setResult(RESULT_CODE_OK);
                finish();
            }
        }
    }

    @Override
    public void finish() {
        log("PASS finish");
        super.finish();
    }

    private void parseIntentExtra() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Check, set-check and any unknown code fall to default and compare against the stored
            // password. Set has nothing to match, so any non-empty entry passes. Repeat must match
            // the first entry.
            mRequest = extras.getInt(EXTRA_PASSWORD_REQUEST, 0);
            mOnlyCheck = extras.getBoolean(EXTRA_PASSWORD_ONLY_CHECK, false);
            switch (mRequest) {
                case REQUEST_CODE_PWD_SET:
                    mTitle = getString(R.string.slib_create_password);
                    mTargetInput = "";
                    break;
                case REQUEST_CODE_PWD_REPEAT:
                    mTitle = getString(R.string.slib_repeat_password);
                    mTargetInput = extras.getString(EXTRA_PASSWORD_INPUT, "");
                    break;
                default:
                    mTitle = getString(R.string.slib_input_password);
                    mTargetInput = SConfigsBase.getPassword();
                    break;
            }
        }
    }

    /**
     * Redraws every dot from mInput without animation. The first mInput.length() dots show the
     * filled drawable and the rest are hidden; for example, "12" shows dots 0 and 1.
     */
    private void updateDots() {
        for (int i=0; i<DOT_V_ID.length; i++) {
            View vDot = findViewById(DOT_V_ID[i]);
            if (i < mInput.length()) {
                vDot.setBackgroundResource(R.drawable.xml_dot8_w);
                vDot.setVisibility(View.VISIBLE);
            } else {
                vDot.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Appends a digit 0–9 or, for a negative value, removes the last one, then animates the
     * affected dot. Keys are ignored during the error animation. Otherwise each press vibrates,
     * even one that changes nothing, such as delete on empty input or a seventh digit. Example:
     * "123" plus delete gives "12" and shrinks dot index 2.
     */
    private void inputDigit(int num) {
        if (mErrorAnimPlaying)
            return;

        SVibrate.vibrate(this, 50);

        if (num < 0 && mInput.length() > 0) {
            mInput = mInput.substring(0, mInput.length() - 1);
            playExitAnim();
        } else if (num >= 0 && num <= 9 && mInput.length() < 6) {
            mInput += num;
            playEnterAnim();
        }
    }

    /**
     * Compares the entry with the target. A mismatch vibrates longer and plays the error
     * animation, which then clears the entry. A match, or any entry when the target is empty,
     * advances by mode: check and repeat finish with OK, set-check finishes or opens the set
     * screen, and set opens the repeat screen with this entry.
     */
    private void check() {
        // An empty entry is ignored when there is something to match, and on the create screen.
        // Otherwise, with an empty target, any input, even empty, is accepted.
        if (mInput.isEmpty() && (!mTargetInput.isEmpty() || mRequest == REQUEST_CODE_PWD_SET))
            return;

        SVibrate.vibrate(this, 50);

        if (!mTargetInput.isEmpty() && !mInput.equals(mTargetInput)) {
            SVibrate.vibrate(this, 200);
            playErrorAnim();
        } else {
            switch (mRequest) {
                case REQUEST_CODE_PWD_CHECK:
                    setResult(RESULT_CODE_OK);
                    finish();
                    break;
                case REQUEST_CODE_PWD_SET_CHECK:
                    if (mOnlyCheck) {
                        setResult(RESULT_CODE_OK);
                        finish();
                    } else {
                        // Starts the set screen as this activity's child; its result comes back
                        // through onActivityResult under REQUEST_CODE_PWD_SET.
                        goSetPassword(this);
                    }
                    break;
                case REQUEST_CODE_PWD_SET:
                    // This instance stays open holding mInput until the repeat screen answers.
                    goRepeatPassword(this, mInput);
                    break;
                case REQUEST_CODE_PWD_REPEAT:
                    setResult(RESULT_CODE_OK);
                    finish();
                    break;
            }
        }
    }

    /**
     * Pops in the newest dot, at index mInput.length()-1, so it must run after the digit is
     * appended. The previous set is cancelled first so two animations never drive the dots at
     * once.
     */
    private void playEnterAnim() {
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }

        final View vTarget = findViewById(DOT_V_ID[mInput.length()-1]);
        vTarget.setBackgroundResource(R.drawable.xml_dot8_w);
        vTarget.setVisibility(View.VISIBLE);

        Collection<Animator> items = new ArrayList<>();

        mAnimatorSet = new AnimatorSet();

        ObjectAnimator oaScaleX = new ObjectAnimator();
        oaScaleX.setTarget(vTarget);
        oaScaleX.setPropertyName("scaleX");
        oaScaleX.setFloatValues(0.1f, 1.0f);
        items.add(oaScaleX);

        ObjectAnimator oaScaleY = new ObjectAnimator();
        oaScaleY.setTarget(vTarget);
        oaScaleY.setPropertyName("scaleY");
        oaScaleY.setFloatValues(0.1f, 1.0f);
        items.add(oaScaleY);

        mAnimatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
        mAnimatorSet.setDuration(150);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Clearing the field marks that no dot animation is running.
                mAnimatorSet = null;
            }
        });
        mAnimatorSet.playTogether(items);
        mAnimatorSet.start();
    }

    /**
     * Shrinks the dot just removed, at index mInput.length(), so it must run after the digit is
     * dropped. Example: "12" after a delete animates index 2.
     */
    private void playExitAnim() {
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }

        final View vTarget = findViewById(DOT_V_ID[mInput.length()]);
        vTarget.setVisibility(View.VISIBLE);

        Collection<Animator> items = new ArrayList<>();

        mAnimatorSet = new AnimatorSet();

        ObjectAnimator oaScaleX = new ObjectAnimator();
        oaScaleX.setTarget(vTarget);
        oaScaleX.setPropertyName("scaleX");
        oaScaleX.setFloatValues(1.0f, 0.1f);
        items.add(oaScaleX);

        ObjectAnimator oaScaleY = new ObjectAnimator();
        oaScaleY.setTarget(vTarget);
        oaScaleY.setPropertyName("scaleY");
        oaScaleY.setFloatValues(1.0f, 0.1f);
        items.add(oaScaleY);

        mAnimatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
        mAnimatorSet.setDuration(150);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mAnimatorSet = null;
                // The dot is hidden only at the end so the shrink stays visible. Cancelling this
                // set early also reaches this listener and hides the dot.
                vTarget.setVisibility(View.INVISIBLE);
            }
        });
        mAnimatorSet.playTogether(items);
        mAnimatorSet.start();
    }

    /**
     * Switches the entered dots to the xml_circle8_w drawable, shrinks them together, hides the
     * rest and blocks input. The set is only built here: mRunnable starts it 300 ms later, and its
     * end listener empties mInput and redraws.
     */
    private void playErrorAnim() {
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
        mErrorAnimPlaying = true;

        Collection<Animator> items = new ArrayList<>();

        mAnimatorSet = new AnimatorSet();

        for (int i=0; i<DOT_V_ID.length; i++) {
            View vDot = findViewById(DOT_V_ID[i]);
            if (i < mInput.length()) {
                vDot.setBackgroundResource(R.drawable.xml_circle8_w);
                vDot.setVisibility(View.VISIBLE);

                ObjectAnimator oaScaleX = new ObjectAnimator();
                oaScaleX.setTarget(vDot);
                oaScaleX.setPropertyName("scaleX");
                oaScaleX.setFloatValues(1.0f, 0.1f);
                items.add(oaScaleX);

                ObjectAnimator oaScaleY = new ObjectAnimator();
                oaScaleY.setTarget(vDot);
                oaScaleY.setPropertyName("scaleY");
                oaScaleY.setFloatValues(1.0f, 0.1f);
                items.add(oaScaleY);
            } else {
                vDot.setVisibility(View.INVISIBLE);
            }
        }

        mAnimatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
        mAnimatorSet.setDuration(150);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mAnimatorSet = null;
                mErrorAnimPlaying = false;
                mInput = "";
                // updateDots puts back the filled drawable that the error animation swapped out.
                updateDots();
            }
        });
        mAnimatorSet.playTogether(items);

        // Start the error animation after a short delay
        mHandler = new Handler();
        // onPause removes this callback, so a screen hidden within the delay never starts the
        // animation.
        mHandler.postDelayed(mRunnable, 300);
    }

    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // Starts the error animation only if onPause has not cancelled and cleared the set.
            if (mAnimatorSet != null) {
                mAnimatorSet.start();
                mHandler = null;
            }
        }
    };

    /**
     * Plain check against the stored password. The owner's onActivityResult gets
     * REQUEST_CODE_PWD_CHECK with OK or the cancel code.
     */
    public static void startCheckPassword(SActivityBase owner) {
        if (owner != null) {
            Intent intent = new Intent(owner, SPasswordActivity.class);
            intent.putExtra(SPasswordActivity.EXTRA_PASSWORD_REQUEST, REQUEST_CODE_PWD_CHECK);
            owner.startActivityForResult(intent, REQUEST_CODE_PWD_CHECK);
            owner.overridePendingTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_stay_put);
        }
    }

    /**
     * Verifies the current password and returns OK without changing it. With no stored password,
     * it returns OK at once.
     */
    public static void startSetCheckPassword(SActivityBase owner) {
        if (owner != null) {
            Intent intent = new Intent(owner, SPasswordActivity.class);
            intent.putExtra(SPasswordActivity.EXTRA_PASSWORD_REQUEST, REQUEST_CODE_PWD_SET_CHECK);
            intent.putExtra(SPasswordActivity.EXTRA_PASSWORD_ONLY_CHECK, true);
            owner.startActivityForResult(intent, REQUEST_CODE_PWD_SET_CHECK);
            owner.overridePendingTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_stay_put);
        }
    }

    /**
     * Same request as startSetCheckPassword but not only checking. After verification the set and
     * repeat screens run, and OK comes back only after the new password is saved.
     */
    public static void startSetPassword(SActivityBase owner) {
        if (owner != null) {
            Intent intent = new Intent(owner, SPasswordActivity.class);
            intent.putExtra(SPasswordActivity.EXTRA_PASSWORD_REQUEST, REQUEST_CODE_PWD_SET_CHECK);
            intent.putExtra(SPasswordActivity.EXTRA_PASSWORD_ONLY_CHECK, false);
            owner.startActivityForResult(intent, REQUEST_CODE_PWD_SET_CHECK);
            owner.overridePendingTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_stay_put);
        }
    }

    /**
     * Opens the set screen directly, with no verification of the current password.
     */
    public static void goSetPassword(SActivityBase owner) {
        if (owner != null) {
            Intent intent = new Intent(owner, SPasswordActivity.class);
            intent.putExtra(SPasswordActivity.EXTRA_PASSWORD_REQUEST, REQUEST_CODE_PWD_SET);
            owner.startActivityForResult(intent, REQUEST_CODE_PWD_SET);
            owner.overridePendingTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_stay_put);
        }
    }

    /**
     * Carries the first entry to the repeat screen as its target.
     */
    private static void goRepeatPassword(SActivityBase owner, String input) {
        if (owner != null) {
            Intent intent = new Intent(owner, SPasswordActivity.class);
            intent.putExtra(SPasswordActivity.EXTRA_PASSWORD_REQUEST, REQUEST_CODE_PWD_REPEAT);
            intent.putExtra(SPasswordActivity.EXTRA_PASSWORD_INPUT, input);
            owner.startActivityForResult(intent, REQUEST_CODE_PWD_REPEAT);
            owner.overridePendingTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_stay_put);
        }
    }

    private static void log(String cont) {
    }
}
