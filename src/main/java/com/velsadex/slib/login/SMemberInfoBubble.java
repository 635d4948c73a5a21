/*
 * Shows a popup of fixed size, 210 by 80 dp, describing a user's membership beside an anchor view.
 * show(userAcc, anchor) stores the account and calls the overriding show, which adds 30 dp to the
 * horizontal offset before handing over to SBubbleBase. goingToShow attaches the click listener
 * and fills the name, validity text and logo from the stored account. A click is passed on to the
 * EventHandler if one is set.
 */
package com.velsadex.slib.login;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.velsadex.slib.R;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.SBubbleBase;

public class SMemberInfoBubble extends SBubbleBase {
    private static final String TAG = "SMemberInfoBubble";
    private static final boolean DEBUG = false;

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }

    public interface EventHandler {
        void onClick();
    }

    /**
     * The overriding show adds this horizontal gap to every caller offset and converts it to
     * pixels there.
     */
    private static final int GAP_X_IN_DP = 30;

    private EventHandler mEventHandler;
    private SUserAcc mUserAcc;

    public SMemberInfoBubble(Context context) {
        this(context, null);
    }

    public SMemberInfoBubble(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SMemberInfoBubble(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SMemberInfoBubble(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public BodyParams getBodyParams() {
        BodyParams params = new BodyParams();
        params.width = SScreen.dp2Px(210.0f);
        params.height = SScreen.dp2Px(80.0f);
        return params;
    }

    @Override
    public int getItemLayout() {
        return R.layout.slib_lay_member_info_bubble;
    }

    @Override
    public void goingToShow() {
        // Both steps run on every showing, so the text reflects the account as it is at that
        // moment, and the click listener is replaced each time.
        bodyInit();
        bodyUpdate();
    }

    @Override
    public void goingToHide() {
    }

    private void bodyInit() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                dispatchBodyClick(view);
            }
        });
    }

    public void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    private void bodyUpdate() {
        // Without an account the views keep whatever they showed before. Calling show(anchor, x,
        // y) directly, without setting an account, skips the refresh.
        if (mUserAcc == null) return;
        ((TextView) findViewById(R.id.slib_mib_tv_name)).setText(mUserAcc.vipName(getContext()));
        ((TextView) findViewById(R.id.slib_mib_tv_time)).setText(mUserAcc.getVipValidityPeriodStr(getContext()));
        ((ImageView) findViewById(R.id.slib_mib_siv_logo)).setImageResource(
                mUserAcc.isDonor() ? R.drawable.img_pay_donate_logo : R.drawable.img_pay_vip_logo);
    }

    public void show(SUserAcc userAcc, View anchorView) {
        mUserAcc = userAcc;
        show(anchorView, 0, 0);
    }

    @Override
    public void show(View anchorView, float offsetX, float offsetY) {
        // With offsets of 0 and 0 from show(userAcc, anchor), the base class receives a horizontal
        // offset equal to 30 dp in pixels.
        super.show(anchorView, offsetX + SScreen.dpToPx(GAP_X_IN_DP), offsetY);
    }

    private void dispatchBodyClick(View view) {
        onBodyClick(view);
    }

    private void onBodyClick(View view) {
        if (mEventHandler != null) {
            mEventHandler.onClick();
        }
    }
}
