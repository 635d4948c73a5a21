/*
 * Account profile screen. It shows the avatar, nickname, gender, birthday and signature of the
 * signed-in account and lets the user edit those not supplied by a third-party sign-in. Each edit
 * opens a gallery, input, gender or date picker. The result handler or onDateSet writes the value
 * into mUserAcc, saves it locally, sends it with SLoginApi.setUserInfo, and then calls update,
 * which reloads from storage and redraws. On create, the screen asks SLoginApi to refresh the info
 * from the server and redraws when that finishes. Avatar uploads show a waiting window and then a
 * fading success or failure tip.
 */
package com.velsadex.slib.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SGenderSelActivity;
import com.velsadex.slib.activity.STextInputActivity;
import com.velsadex.slib.activity.gallery.SGalleryActivity;
import com.velsadex.slib.dialog.SDatePicker;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.widget.STipTextView;
import com.velsadex.slib.widget.SWaitingWindow;

public class SAccInfoActivity extends SActivityBase implements SDatePicker.OnDateSetListener {
    private static final String TAG = "SAccInfoActivity";
    private static final boolean DEBUG = false;

    /**
     * onActivityResult matches these codes to know which field the returned text belongs to.
     */
    private static final int REQUEST_CODE_INPUT_NICKNAME = 10021;
    private static final int REQUEST_CODE_INPUT_EMAIL = 10022;
    private static final int REQUEST_CODE_INPUT_MOBILE = 10023;
    private static final int REQUEST_CODE_INPUT_SIGNATURE = 10024;

    /**
     * Passed to STextInputActivity as the maximum input length.
     */
    private static final int NICKNAME_LEN_MAX = 20;
    private static final int SIGNATURE_LEN_MAX = 120;

    /**
     * A local snapshot of the account; update reloads it from storage each time it runs.
     */
    private SUserAcc mUserAcc = new SUserAcc();

    private STipTextView mTipView;
    private SWaitingWindow mWaitingWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate runs, so the base class's onCreate already sees it.
        passwordProtectLayResId = R.id.slib_accinfo_lay_password_protect;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.slib_activity_acc_info);

        // Loads the account here so the sign-in check and the server refresh below use the stored
        // values.
        mUserAcc.load();

        ViewGroup layFrame = findViewById(R.id.slib_accinfo_lay_frame);
        mWaitingWindow = new SWaitingWindow(layFrame, SWaitingWindow.ANIM_TYPE_SPINNING);

        mTipView = findViewById(R.id.slib_accinfo_stv_avatar);

        // Runs before the sign-in check, so a refresh is requested even when the screen is about
        // to close.
        updateInfo();

        // This is the same test as SUserAcc.isEmpty: with no positive id or no token the screen
        // closes before any click handlers are attached.
        if (mUserAcc.id <= 0 || mUserAcc.token == null || mUserAcc.token.isEmpty()) {
            finish();
            return;
        }

        findViewById(R.id.slib_accinfo_sib_back).setOnClickListener(v -> finish());

        // Values supplied by a third-party sign-in cannot be edited here, so these clicks are
        // ignored. update hides the matching arrows in the same cases.
        findViewById(R.id.slib_accinfo_lay_avatar).setOnClickListener(v -> {
            if (!mUserAcc.isSiAvatar()) setAvatar();
        });
        findViewById(R.id.slib_accinfo_lay_nickname).setOnClickListener(v -> {
            if (!mUserAcc.isSiUname()) setNickname();
        });
        findViewById(R.id.slib_accinfo_lay_gender).setOnClickListener(v -> {
            if (!mUserAcc.isSiGender()) setGender();
        });
        // The birthday and signature can always be edited.
        findViewById(R.id.slib_accinfo_lay_birthday).setOnClickListener(v -> setBirthday());
        findViewById(R.id.slib_accinfo_lay_signature).setOnClickListener(v -> setSignature());

        findViewById(R.id.slib_accinfo_lay_security_center).setOnClickListener(v -> enterSecurityCenter());

        findViewById(R.id.slib_accinfo_stb_logout).setOnClickListener(v -> SLoginApi.logout(this, mUserAcc));
    }

    @Override
    public void onResume() {
        log("onResume");
        super.onResume();

        // Redraws on every resume, so the screen shows whatever is stored on return from another
        // activity.
        update();
    }

    @Override
    public void onPause() {
        log("onPause");
        super.onPause();

        overridePendingTransition(0, R.anim.anim_activity_out_to_left);

        mTipView.release();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        log("requestCode " + requestCode);

        if (requestCode == REQUEST_CODE_INPUT_NICKNAME) {
            if (resultCode == RESULT_CODE_OK && data != null) {
                String nickname = data.getStringExtra(STextInputActivity.EXTRA_TEXT_INPUT_RESULT);
                if (mUserAcc != null) {
                    mUserAcc.uname = nickname;
                    // The order matters: save stores the value before setUserInfo sends it, and
                    // update reloads from storage, so only a saved value is shown.
                    mUserAcc.save();
                    SLoginApi.setUserInfo(this, mUserAcc);
                    update();
                }
            }
        } else if (requestCode == REQUEST_CODE_INPUT_SIGNATURE) {
            if (resultCode == RESULT_CODE_OK && data != null) {
                String signature = data.getStringExtra(STextInputActivity.EXTRA_TEXT_INPUT_RESULT);
                if (mUserAcc != null) {
                    mUserAcc.signature = signature;
                    mUserAcc.save();
                    SLoginApi.setUserInfo(this, mUserAcc);
                    update();
                }
            }
        } else if (requestCode == REQUEST_CODE_SET_GENDER) {
            // Stores 1 for male and 2 for female, the codes getGender reads. Any other result
            // returns without saving anything.
            if (resultCode == RESULT_CODE_MALE) {
                mUserAcc.gender = 1;
            } else if (resultCode == RESULT_CODE_FEMALE) {
                mUserAcc.gender = 2;
            } else {
                return;
            }
            mUserAcc.save();
            SLoginApi.setUserInfo(this, mUserAcc);
            update();
        } else if (requestCode == REQUEST_CODE_GALLERY) {
            if (resultCode == RESULT_CODE_OK) {
                if (data != null) {
                    String clipPath = data.getStringExtra(SGalleryActivity.EXTRA_RESULT_CLIP);
                    log("clipPath: " + clipPath);
                    // clipPath is the clipped image returned by the gallery and is what gets
                    // uploaded.
                    uploadAvatar(clipPath);
                }
            }
        } else if (requestCode == REQUEST_CODE_SECURITY_CENTER) {
            // Closes this screen as well when the security center reports that the user confirmed.
            if (resultCode == RESULT_CODE_CONFIRMED) {
                finish();
            }
        }
    }

    /**
     * Each row shows its stored value in the major text color, or a prompt in the minor color when
     * the value is empty.
     */
    private void update() {
        mUserAcc.load();

        ImageView ivAvatar = findViewById(R.id.slib_accinfo_iv_avatar);
        mUserAcc.showAvatarImage(ivAvatar);

        ImageView ivAvatarArrow = findViewById(R.id.slib_accinfo_iv_avatar_arrow);
        // Hiding the arrow marks the row as not editable, matching the ignored click in onCreate.
        if (mUserAcc.isSiAvatar()) {
            ivAvatarArrow.setVisibility(View.INVISIBLE);
        } else {
            ivAvatarArrow.setVisibility(View.VISIBLE);
        }

        TextView tvNickname = findViewById(R.id.slib_accinfo_tv_nickname);
        // getUname prefers the sign-in name over the user's own nickname.
        String nickname = mUserAcc.getUname();
        int color;
        if (nickname == null || nickname.isEmpty()) {
            nickname = getString(R.string.slib_set_nickname);
            color = ContextCompat.getColor(this, R.color.colorLoginTextMinor);
        } else {
            color = ContextCompat.getColor(this, R.color.colorLoginTextMajor);
        }
        tvNickname.setTextColor(color);
        tvNickname.setText(nickname);

        ImageView ivNicknameArrow = findViewById(R.id.slib_accinfo_iv_nickname_arrow);
        if (mUserAcc.isSiUname()) {
            ivNicknameArrow.setVisibility(View.INVISIBLE);
        } else {
            ivNicknameArrow.setVisibility(View.VISIBLE);
        }

        TextView tvGender = findViewById(R.id.slib_accinfo_tv_gender);
        tvGender.setText(mUserAcc.getGender(this));

        ImageView ivGenderArrow = findViewById(R.id.slib_accinfo_iv_gender_arrow);
        if (mUserAcc.isSiGender()) {
            ivGenderArrow.setVisibility(View.INVISIBLE);
        } else {
            ivGenderArrow.setVisibility(View.VISIBLE);
        }

        TextView tvBirthday = findViewById(R.id.slib_accinfo_tv_birthday);
        String birthday = mUserAcc.getBirthday();
        // getBirthday returns an empty string both when the birthday is unset and on a formatting
        // error, so both cases show the not-set text.
        if (birthday == null || birthday.isEmpty()) {
            birthday = getString(R.string.slib_not_set);
            color = ContextCompat.getColor(this, R.color.colorLoginTextMinor);
        } else {
            color = ContextCompat.getColor(this, R.color.colorLoginTextMajor);
        }
        tvBirthday.setTextColor(color);
        tvBirthday.setText(birthday);

        TextView tvSignature = findViewById(R.id.slib_accinfo_tv_signature);
        String signature = mUserAcc.signature;
        if (signature == null || signature.isEmpty()) {
            signature = getString(R.string.slib_set_signature);
            color = ContextCompat.getColor(this, R.color.colorLoginTextMinor);
        } else {
            color = ContextCompat.getColor(this, R.color.colorLoginTextMajor);
        }
        tvSignature.setTextColor(color);
        tvSignature.setText(signature);
    }

    private void updateInfo() {
        // Asks the server for fresh account info. Errors are ignored and the screen keeps showing
        // the stored values.
        SLoginApi.updateUserInfo(this, mUserAcc, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String result) {
                update();
            }

            @Override
            public void onError(int err, String errMsg) {}
        });
    }

    private void setAvatar() {
        // Opens the gallery with a circular clip; the result comes back under
        // REQUEST_CODE_GALLERY.
        SGalleryActivity.startActivityForResult(this, REQUEST_CODE_GALLERY,
                0, "_av", SGalleryActivity.CLIP_SHAPE_CIRCLE, 0,
                0, 256, getString(R.string.slib_avatar_clip_note));
    }

    private void setNickname() {
        STextInputActivity.startActivityForResult(this, REQUEST_CODE_INPUT_NICKNAME,
                getString(R.string.slib_nickname), mUserAcc.uname,
                getString(R.string.slib_set_nickname), NICKNAME_LEN_MAX);
    }

    private void setGender() {
        SGenderSelActivity.startActivityForResult(this);
    }

    private void setBirthday() {
        // Used when no birthday is stored; otherwise the stored date is passed in the same
        // yyyy-MM-dd form.
        String def = "2000-01-01";
        if (mUserAcc != null && mUserAcc.birthday > 0) {
            def = mUserAcc.getBirthday();
        }
        SDatePicker.showDialog(this, def, null, null, this);
    }

    @Override
    public void onDateSet(int year, int month, int day) {
        if (mUserAcc != null) {
            // The picker's month is passed on unchanged to setBirthday, which hands it to
            // Calendar.set. The save, send and redraw then follow the same order as the text
            // edits.
            mUserAcc.setBirthday(year, month, day);
            mUserAcc.save();
            SLoginApi.setUserInfo(this, mUserAcc);
            update();
        }
    }

    private void setSignature() {
        STextInputActivity.startActivityForResult(this, REQUEST_CODE_INPUT_SIGNATURE,
                getString(R.string.slib_signature), mUserAcc.signature,
                getString(R.string.slib_set_signature), SIGNATURE_LEN_MAX);
    }

    private void enterSecurityCenter() {
        SSecurityCenterActivity.startActivityForResult(this);
    }

    private void uploadAvatar(final String clipPath) {
        SLoginApi.uploadAvatar(this, mUserAcc, clipPath, new SLoginApi.EventHandler() {
            @Override
            public void onDone(String result) {
                // A null or empty result means success, so the new avatar is redrawn before the
                // success tip. A non-empty result or an error shows the failure tip.
                if (result == null || result.isEmpty()) {
                    update();
                    uploadAvatarEnd(false);
                } else {
                    uploadAvatarEnd(true);
                }
            }

            @Override
            public void onError(int err, String errMsg) {
                uploadAvatarEnd(true);
            }
        });

        String msg = getString(R.string.slib_plase_wait);
        // The waiting window opens after the upload starts and is closed in uploadAvatarEnd from
        // either callback.
        mWaitingWindow.open(this, msg);
    }

    private void uploadAvatarEnd(boolean failed) {
        mWaitingWindow.close();

        int color;
        String msg;

        if (failed) {
            color = ContextCompat.getColor(this, R.color.colorFailed);
            msg = getString(R.string.slib_upload_avatar_failed);
        } else {
            color = ContextCompat.getColor(this, R.color.colorSucceeded);
            msg = getString(R.string.slib_upload_avatar_succeeded);
        }

        mTipView.setTextColor(color);
        mTipView.setText(msg);
        // The tip fades and stays for 2000 ms, green-or-red by the succeeded or failed color.
        mTipView.show(STipTextView.ANIM_TYPE_FADE, 2000);
    }

    /**
     * Does nothing for a null owner. Otherwise it opens this screen with REQUEST_CODE_LOGIN and a
     * slide-in from the right.
     */
    public static void startActivityForResult(final SActivityBase owner) {
        if (owner != null) {
            Intent intent = new Intent(owner, SAccInfoActivity.class);
            owner.startActivityForResult(intent, REQUEST_CODE_LOGIN);
            owner.overridePendingTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        }
    }

    /**
     * Discards its argument.
     */
    private static void log(String cont) {}
}
