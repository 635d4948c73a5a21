/*
 * Shows a prompt overlay inside an owner ViewGroup, or inside an activity's decor view. The prompt
 * has a title, a description, an optional picture and up to two answer buttons. The setup methods
 * only store values, and open applies them through doSetup, so they must be called before open to
 * take effect. open inflates the chosen layout into a new RelativeLayout added to the owner. close
 * removes that layout and reports the chosen ANSWER_ value to SOnWindowClosed. The default buttons
 * are a highlighted OK and a dimmed Cancel, taken from resources.
 */
package com.velsadex.slib.widget;

import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.utils.SScreen;

public class SPromptWindow {
    private static final String TAG = "SPromptWindow";
    private static final boolean DEBUG = false;

    /**
     * TYPE_ values index LAYOUT_RES_ID, and TYPE_MAX equals its length.
     */
    public static final int TYPE_SIMPLE = 0;
    public static final int TYPE_VERTICAL = 1;
    private static final int TYPE_MAX = 2;

    public static final int BUTTON_HIGHLIGHT = 0;
    public static final int BUTTON_DIMMED = 1;

    /**
     * These dp-to-pixel conversions run once, when the class loads.
     */
    private static final int BG_STROKE_WIDTH = SScreen.dp2Px(1f);
    private static final int BTN_STROKE_WIDTH = SScreen.dp2Px(0.5f);

    private static final int TEXT_SOLO_HEIGHT = SScreen.dp2Px(45f);
    private static final int TEXT_TITLE_HEIGHT = SScreen.dp2Px(25f);
    private static final int TEXT_DESC_HEIGHT = SScreen.dp2Px(37.5f);

    private static final int[] LAYOUT_RES_ID = new int[] {
            R.layout.slib_lay_prompt_window,
            R.layout.slib_lay_prompt_window_vertical,
    };

    /**
     * ANSWER_BUTTON1 comes from the button at array index 0 and ANSWER_BUTTON2 from index 1.
     */
    public static final int ANSWER_NONE = 0;
    public static final int ANSWER_BUTTON1 = 1;
    public static final int ANSWER_BUTTON2 = 2;
    private static final int ANSWER_BUTTON_MAX = 2;

    /**
     * The button arrays run in parallel: index 0 is the first (left or top) button and index 1 the
     * second.
     */
    private STextButton[] mStvAnswers = new STextButton[ANSWER_BUTTON_MAX];
    private RelativeLayout[] mLayAnswers = new RelativeLayout[ANSWER_BUTTON_MAX];

    private ViewGroup mOwner;
    private int mType = TYPE_SIMPLE;
    private ViewGroup mLayPrompt;
    private RelativeLayout mLayWindow;
    private TextView mTvTitle;
    private TextView mTvDesc;
    private ImageView mIvPic;
    private int mPicResId;

    private String[] mArrBtns = new String[ANSWER_BUTTON_MAX];
    private int[] mArrBtnTypes = new int[ANSWER_BUTTON_MAX];
    private int mBtnTotal;
    private int mTitleColor;
    private int mDescColor;
    private int mBtnHighlightColor;
    private int mBtnDimmedColor;
    private int mBgColor;
    private int mStrokeColor;

    /**
     * mLayoutPending stays true until mLayPrompt has been laid out with a nonzero height.
     */
    private boolean mLayoutPending = true;
    private boolean mOffsetDone = false;

    private int mAnswer;
    private boolean mShowing = false;
    private SOnWindowClosed mOnWindowClosed;

    public SPromptWindow(ViewGroup owner) {
        init(owner);
    }

    /**
     * Using the decor view lets the overlay cover the whole window.
     */
    public SPromptWindow(SActivityBase activity) {
        init((ViewGroup) activity.getWindow().getDecorView());
    }

    /**
     * With a null owner, colors stay 0, both labels stay "" and mBtnTotal stays 0, and open and
     * close then change no views.
     */
    private void init(ViewGroup owner) {
        mOwner = owner;

        mAnswer = ANSWER_NONE;
        mShowing = false;
        mPicResId = 0;
        for (int i = 0; i < mArrBtns.length; i++) {
            mArrBtns[i] = "";
        }

        if (mOwner != null) {
            mTitleColor = ContextCompat.getColor(mOwner.getContext(), R.color.colorPromptTitleText);
            mDescColor = ContextCompat.getColor(mOwner.getContext(), R.color.colorPromptDescText);
            mBtnHighlightColor = ContextCompat.getColor(mOwner.getContext(), R.color.colorPromptHighlightText);
            mBtnDimmedColor = ContextCompat.getColor(mOwner.getContext(), R.color.colorPromptDimmedText);
            mBgColor = ContextCompat.getColor(mOwner.getContext(), R.color.colorPromptDefaultBg);
            mStrokeColor = ContextCompat.getColor(mOwner.getContext(), R.color.colorPromptBgStroke);

            mArrBtns[0] = mOwner.getResources().getString(R.string.slib_ok);
            mArrBtnTypes[0] = BUTTON_HIGHLIGHT;

            mArrBtns[1] = mOwner.getResources().getString(R.string.slib_cancel);
            mArrBtnTypes[1] = BUTTON_DIMMED;

            mBtnTotal = 2;
        }
    }

    public void setupColors(int titleColor, int descColor, int btnHighlightColor, int btnDimmedColor, int bgColor, int strokeColor) {
        mTitleColor = titleColor;
        mDescColor = descColor;
        mBtnHighlightColor = btnHighlightColor;
        mBtnDimmedColor = btnDimmedColor;
        mBgColor = bgColor;
        mStrokeColor = strokeColor;
    }

    /**
     * Moves non-empty labels to the front and counts them. Example: left "" and right "Yes" gives
     * labels ["Yes", ""], mBtnTotal 1, and mArrBtnTypes[0] set to rightBtnType, because the second
     * type write also lands on index 0. Two empty labels give mBtnTotal 0.
     */
    public void setupButtons(String leftBtn, int leftBtnType, String rightBtn, int rightBtnType) {
        int btnIndex = 0;
        mArrBtnTypes[btnIndex] = leftBtnType;
        if (! (leftBtn == null || leftBtn.isEmpty())) {
            mArrBtns[btnIndex] = leftBtn;
            btnIndex++;
        }
        mArrBtnTypes[btnIndex] = rightBtnType;
        if (! (rightBtn == null || rightBtn.isEmpty())) {
            mArrBtns[btnIndex] = rightBtn;
            btnIndex++;
        }
        mBtnTotal = btnIndex;
        while (btnIndex < mArrBtns.length) {
            mArrBtns[btnIndex] = "";
            btnIndex++;
        }
    }

    public void setupPic(int picResId) {
        mPicResId = picResId;
    }

    /**
     * A negative type becomes TYPE_SIMPLE and anything at or above TYPE_MAX becomes TYPE_VERTICAL;
     * for example, 5 becomes 1.
     */
    public void open(int type, String title, String desc) {
        mOffsetDone = false;
        mAnswer = ANSWER_NONE;
        if (mOwner != null) {
            mShowing = true;
            mType = type;
            if (mType < 0) {
                mType = TYPE_SIMPLE;
            }
            if (mType >= TYPE_MAX) {
                mType = TYPE_VERTICAL;
            }

            // The layout is built only when no window exists. Opening again while shown keeps the
            // layout already inflated, even if the type differs, though mType is still updated and
            // used by doSetup.
            if (mLayWindow == null) {
                mLayWindow = new RelativeLayout(mOwner.getContext());
                mOwner.addView(mLayWindow);

                View.inflate(mOwner.getContext(), LAYOUT_RES_ID[mType], mLayWindow);

                // Tapping the window background closes it with ANSWER_NONE only when there are no
                // buttons; otherwise the user must pick one.
                mLayWindow.findViewById(R.id.slib_lay_prompt_window).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mBtnTotal == 0) {
                            mAnswer = ANSWER_NONE;
                            close();
                        }
                    }
                });
            }

            mLayPrompt = (ViewGroup) mLayWindow.findViewById(R.id.slib_pmt_lay_prompt);
            mIvPic = (ImageView) mLayWindow.findViewById(R.id.slib_pmt_iv_pic);
            mTvTitle = (TextView) mLayWindow.findViewById(R.id.slib_pmt_tv_title);
            mTvDesc = (TextView) mLayWindow.findViewById(R.id.slib_pmt_tv_desc);

            if (title == null || title.isEmpty()) {
                mTvTitle.setVisibility(View.GONE);
            } else {
                mTvTitle.setVisibility(View.VISIBLE);
                mTvTitle.setGravity(Gravity.CENTER);
            }
            if (desc == null || desc.isEmpty()) {
                mTvDesc.setVisibility(View.GONE);
            } else {
                mTvDesc.setVisibility(View.VISIBLE);
            }
            mTvTitle.setText(title);
            mTvDesc.setText(desc);

            // Each listener stores its answer before calling close, so onClosed receives it.
            mStvAnswers[0] = (STextButton) mLayWindow.findViewById(R.id.slib_pmt_stb_answer1);
            mStvAnswers[0].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAnswer = ANSWER_BUTTON1;
                    close();
                }
            });
            mLayAnswers[0] = mLayWindow.findViewById(R.id.slib_pmt_lay_answer1);

            mStvAnswers[1] = (STextButton) mLayWindow.findViewById(R.id.slib_pmt_stb_answer2);
            mStvAnswers[1].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAnswer = ANSWER_BUTTON2;
                    close();
                }
            });
            mLayAnswers[1] = mLayWindow.findViewById(R.id.slib_pmt_lay_answer2);

            mLayWindow.setVisibility(View.VISIBLE);
            // Puts the overlay above the owner's other children.
            mLayWindow.bringToFront();

            doSetup();
            // A reused window that is already laid out is not pending; otherwise the listener
            // clears the flag after the first layout with a height. Each call to open adds one
            // more listener.
            if (mLayPrompt.getHeight() > 0) {
                mLayoutPending = false;
            } else {
                mLayoutPending = true;
            }
            mLayPrompt.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (mLayoutPending && mLayPrompt.getHeight() > 0) {
                        mLayoutPending = false;
                    }
                }
            });
        }
    }

    /**
     * Every button first gets the highlight color, then each is styled by type. Any type other
     * than BUTTON_DIMMED counts as highlight. In the vertical layout, text colors come straight
     * from resources, ignoring setupColors, while backgrounds still use the stored colors.
     */
    private void doSetup() {
        mTvTitle.setTextColor(mTitleColor);
        mTvDesc.setTextColor(mDescColor);
        for (STextButton stv : mStvAnswers) {
            stv.setTextColor(mBtnHighlightColor);
        }

        // The prompt background must be a GradientDrawable for this cast.
        GradientDrawable promptDrawable = (GradientDrawable) mLayPrompt.getBackground();
        promptDrawable.setColor(mBgColor);
        // A picture resource above 0 shows the picture with a 1dp stroke; otherwise the picture is
        // hidden and the stroke width is 0.
        if (mPicResId > 0) {
            mIvPic.setImageResource(mPicResId);
            mIvPic.setVisibility(View.VISIBLE);
            promptDrawable.setStroke(BG_STROKE_WIDTH, mStrokeColor);
        } else {
            mIvPic.setVisibility(View.INVISIBLE);
            promptDrawable.setStroke(0, mStrokeColor);
        }
        mLayPrompt.setBackground(promptDrawable);

        for (int i = 0; i < ANSWER_BUTTON_MAX; i++) {
            // An empty label hides the button and its container, which is how mBtnTotal below 2
            // shows up on screen.
            if (mArrBtns[i].isEmpty()) {
                mStvAnswers[i].setVisibility(View.GONE);
                if (mLayAnswers[i] != null) {
                    mLayAnswers[i].setVisibility(View.GONE);
                }
            } else {
                int btnType = mArrBtnTypes[i];
                if (btnType != BUTTON_DIMMED) {
                    btnType = BUTTON_HIGHLIGHT;
                }

                mStvAnswers[i].setText(mArrBtns[i]);
                if (btnType == BUTTON_HIGHLIGHT) {
                    if (mType == TYPE_VERTICAL) {
                        mStvAnswers[i].setTextColor(ContextCompat.getColor(mOwner.getContext(), R.color.colorPromptHighlightText));
                    } else {
                        mStvAnswers[i].setTextColor(mBtnHighlightColor);
                    }
                } else {
                    if (mType == TYPE_VERTICAL) {
                        mStvAnswers[i].setTextColor(ContextCompat.getColor(mOwner.getContext(), R.color.colorPromptDimmedText));
                    } else {
                        mStvAnswers[i].setTextColor(mBtnDimmedColor);
                    }
                }
                mStvAnswers[i].setVisibility(View.VISIBLE);

                // A layout without the answer container gets only its text styled.
                if (mLayAnswers[i] != null) {
                    mLayAnswers[i].setVisibility(View.VISIBLE);
                    GradientDrawable drawable = (GradientDrawable) mLayAnswers[i].getBackground();
                    if (btnType == BUTTON_HIGHLIGHT) {
                        drawable.setColor(mBtnHighlightColor);
                        drawable.setStroke(BTN_STROKE_WIDTH, mBtnHighlightColor);
                    } else {
                        drawable.setColor(mBgColor);
                        drawable.setStroke(BTN_STROKE_WIDTH, mBtnDimmedColor);
                    }
                    mLayAnswers[i].setBackground(drawable);
                }
            }
        }
    }

    /**
     * Setting mLayWindow to null makes the next open inflate afresh. The callback fires only when
     * a window was actually removed, so a second close reports nothing. mAnswer keeps its value
     * until the next open.
     */
    public void close() {
        mShowing = false;
        if (mOwner != null && mLayWindow != null) {
            mLayWindow.setVisibility(View.GONE);
            mOwner.removeView(mLayWindow);
            mLayWindow = null;

            if (mOnWindowClosed != null) {
                mOnWindowClosed.onClosed(mAnswer);
            }
        }
        mOffsetDone = false;
    }

    public boolean isShowing() {
        return mShowing;
    }

    public void setOnWindowClosed(SOnWindowClosed onWindowClosed) {
        mOnWindowClosed = onWindowClosed;
    }

    private static void log (String msg) {
    }
}
