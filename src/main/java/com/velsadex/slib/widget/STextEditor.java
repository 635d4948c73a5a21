/*
 * Turns an EditText into an inline editor. open() focuses it, shows the soft keyboard and sets the
 * owner window to keep the keyboard visible. Editing ends through dismiss(), which runs when focus
 * moves away after the view had it, or when the keyboard's Done action fires. dismiss() hides the
 * keyboard, moves focus to the parent view and passes the current text to the OnEditListener.
 * mHadFocus is the shared state: the focus listener sets it, dismiss() clears it and isOpened()
 * reports it. While the text can scroll vertically, touches ask the parent not to intercept the
 * gesture.
 */
package com.velsadex.slib.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputFilter;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

public class STextEditor extends AppCompatEditText {
    private static final String TAG = "STextEditor";
    static final boolean DEBUG = false;

    /**
     * True from gaining focus until the next focus loss or dismiss(); it also lets the focus
     * listener tell a real focus loss from a repeated one.
     */
    private boolean mHadFocus;
    private OnEditListener mOnEditListener;

    public STextEditor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public STextEditor(Context context) {
        this(context, null, 0);
    }

    public STextEditor(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        mHadFocus = false;
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                log("onFocusChange " + hasFocus);

                // Only a change from focused to unfocused dismisses; a focus-loss event while
                // already unfocused does nothing.
                if (!hasFocus && mHadFocus) {
                    dismiss();
                }

                mHadFocus = hasFocus;
            }
        });

        setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                log("onEditorAction " + actionId);

                // Done ends editing and consumes the action; any other action returns false and
                // falls through to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    dismiss();
                    return true;
                }

                return false;
            }
        });
    }

    public void setMaxLength(int maxLen) {
        // Zero or a negative value leaves the current filters untouched; a positive value replaces
        // all filters with a single length filter.
        if (maxLen > 0) {
            setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLen)});
        }
    }

    public void setHint(String hint) {
        setHint(new SpannableString(hint));
    }

    /**
     * Each edge is rounded to the nearest pixel by adding 0.5 before truncating: left 10.6 becomes
     * 11 and width 99.4 becomes 99. The current layout params must be MarginLayoutParams, or the
     * cast fails.
     */
    public void setBounds(RectF bounds) {
        if (bounds != null) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) getLayoutParams();
            layoutParams.leftMargin = (int) (bounds.left + 0.5f);
            layoutParams.topMargin = (int) (bounds.top + 0.5f);
            layoutParams.width = (int) (bounds.width() + 0.5f);
            layoutParams.height = (int) (bounds.height() + 0.5f);
            setLayoutParams(layoutParams);
        }
    }

    public void open(Activity owner) {
        if (owner == null) return;
        if (owner.getWindow() == null) return;

        // Focusability is switched on before requestFocus so the request is not refused for a view
        // that was not focusable.
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();

        InputMethodManager softInputService = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        softInputService.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);

        // The window's soft-input mode keeps the keyboard visible for that window, in addition to
        // the one-off showSoftInput request above.
        owner.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Same steps as the Activity overload, applied to the dialog's window.
     */
    public void open(Dialog owner) {
        if (owner == null) return;
        if (owner.getWindow() == null) return;

        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();

        InputMethodManager softInputService = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        softInputService.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
        owner.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    public void dismiss() {
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);

        // Cleared before the parent takes focus, so the focus-loss callback this triggers sees
        // false and does not call dismiss() again.
        mHadFocus = false;
        // The parent is made focusable so it can pull focus away from this editor; getParent() is
        // cast to View, so a parent that is not a View throws.
        View parent = (View)getParent();

        if (parent != null) {
            parent.setFocusable(true);
            parent.setFocusableInTouchMode(true);
            parent.requestFocus();
        }

        if (mOnEditListener != null) {
            // The listener always gets a non-null string, which is empty when getText() returns
            // null.
            String result = "";
            if (getText() != null) result = getText().toString();
            mOnEditListener.onEditOver(result);
        }
    }

    /**
     * Hides the keyboard for any EditText without moving focus or notifying a listener.
     */
    public static void closeSoftKeyboard(EditText et) {
        InputMethodManager imm = (InputMethodManager)et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
    }

    public boolean isOpened() {
        return mHadFocus;
    }

    public void setOnEditListener(OnEditListener listener) {
        mOnEditListener = listener;
    }

    public interface OnEditListener {
        void onEditOver(String result);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();

        if(canVerticalScroll(this)) {//滚动条加入后要告诉父控件不要干扰
            if( event.getAction() == MotionEvent.ACTION_UP){
                // ACTION_UP hands interception back to the parent. getParent() must be non-null
                // here.
                this.getParent().requestDisallowInterceptTouchEvent(false);
            }else{
                this.getParent().requestDisallowInterceptTouchEvent(true);
            }
        }

        return super.onTouchEvent(event);
    }

    /**
     * 判断EditText是否可以滚动
     * @param editText
     *            需要判断的EditText
     * @return true：可以滚动 false：不可以滚动
     */
    public static boolean canVerticalScroll(EditText editText) {
        //滚动的距离
        int scrolly = editText.getScrollY();
        //控件内容的总高度
        int scrollRange = editText.getLayout().getHeight();
        //控件实际显示的高度
        int scrollExtent = editText.getHeight() - editText.getCompoundPaddingTop() - editText.getCompoundPaddingBottom();
        //控件内容总高度与实际显示高度的差值
        int scrollDifference = scrollRange - scrollExtent;

        // With content 500 px tall and 300 px visible, the difference is 200. At scrollY 0 the
        // result is true because 0 < 199. When the content is shorter than the view, the
        // difference is negative and scrollY 0 gives false. getLayout() must already exist, or
        // this throws.
        if(scrollDifference == 0) {
            return false;
        }

        return (scrolly > 0) || (scrolly < scrollDifference - 1);
    }

    private static void log(String cont) {
        // DEBUG is false, so log() writes nothing.
        if (DEBUG) Log.d(TAG, cont);
    }

}
