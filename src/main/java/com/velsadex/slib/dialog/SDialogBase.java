/*
 * Base dialog fragment that builds a titleless Dialog from a subclass's layout and style, then
 * calls the subclass hooks: setupViews once the content is set, readyToShow after the first layout
 * with a nonzero width, onBackPressed for the back key and onDismiss(SDialogBase) on dismissal.
 * windowAt chooses between the style's own placement and a full-width bottom window. The static
 * showDialog keeps one dialog per tag, reusing an instance already in the fragment manager. The
 * startActivity overrides add the app's package name to each launched intent.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatDialogFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;

//这里没有自动处理对话框Tag冲突的情况
//凡是继承这个类，对话框单例显示时，每个类的Tag是它自己的class name
public abstract class SDialogBase extends AppCompatDialogFragment {
    /**
     * Values for windowAt: AT_BOTTOM stretches the window to screen width and pins it to the
     * bottom, while AT_ANYWHERE leaves size and position to the style.
     */
    protected static final int AT_ANYWHERE = 0;
    protected static final int AT_BOTTOM = 1;

    private static final String TAG = "SDialogBase";
    private static final boolean DEBUG = false;

    /**
     * True from setContentView until the first layout pass with a nonzero width, so readyToShow
     * runs once even though the layout listener stays attached.
     */
    private boolean mLayoutPending = false;

    public interface OnShowDialogListener {
        <T extends SDialogBase> T newInstance();
        void onShowDialog(SDialogBase dlg);
        String tag();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = null;
        FragmentActivity activity = getActivity();
        if (activity != null) {
            view = activity.getLayoutInflater().inflate(layoutResId(), null);
        }

        //创建dialog时即指定style
        final Dialog dialog = new Dialog(getActivity(), styleResId());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The listener sees both key down and key up, so onBackPressed can run twice per
                // press; true consumes the key, false lets the dialog cancel as usual.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return onBackPressed();
                }
                return false;
            }
        });

        // Without an activity no view was inflated, so setupViews and readyToShow are both
        // skipped.
        if (view != null) {
            dialog.setContentView(view);

            // Runs after setContentView so subclasses can find their views on the dialog.
            setupViews(dialog);

            //等布局完成后再调用readyToShow
            mLayoutPending = true;
            final View viewFinal = view;
            view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // A pass that leaves the width at 0 keeps waiting; the first with a positive
                    // width clears the flag and calls readyToShow.
                    if (mLayoutPending && viewFinal.getWidth() > 0) {
                        mLayoutPending = false;
                        readyToShow(dialog);
                    }
                }
            });
        }

        //底部显示时，窗口宽度为屏幕宽度
        if (activity != null) {
            if (windowAt() == AT_BOTTOM) {
                WindowManager wm = activity.getWindowManager();
                Window window = dialog.getWindow();
                if (window != null) {
                    WindowManager.LayoutParams lp = window.getAttributes();
                    Point output = new Point();
                    wm.getDefaultDisplay().getSize(output);

                    lp.width = output.x;
                    lp.gravity = Gravity.BOTTOM;
                    window.setAttributes(lp);
                }
            }
        }

        return dialog;
    }


    @Override
    public final void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        onDismiss(this);
    }

    /**
     * Subclasses override this with their layout; the style otherwise defaults to BottomDialog and
     * the position to AT_BOTTOM.
     */
    protected int layoutResId() {
        return 0;
    }

    protected int styleResId() {
        return R.style.BottomDialog;
    }

    protected int windowAt() {
        return AT_BOTTOM;
    }

    protected void setupViews(final Dialog dialog) {
    }

    protected void readyToShow(final Dialog dialog) {
    }

    protected void onDismiss(SDialogBase dlg) {
    }

    /**
     * Returning true keeps the back key from closing the dialog.
     */
    protected boolean onBackPressed() {
        return false;
    }

    /**
     * Sets the width to screen width minus widthMargin on each side: 1080 wide with 40 gives 1000,
     * while a negative margin or one over half the width, such as 600, counts as 0 and gives the
     * full 1080.
     */
    protected final void setWindowWidth(final Dialog dialog, int widthMargin) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            WindowManager wm = activity.getWindowManager();
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams lp = window.getAttributes();
                Point output = new Point();
                wm.getDefaultDisplay().getSize(output);

                if (widthMargin < 0 || output.x < widthMargin * 2) {
                    widthMargin = 0;
                }
                lp.width = output.x - widthMargin * 2;
                window.setAttributes(lp);
            }
        }
    }

    /**
     * Applies setWindowWidth's rule to each axis separately, so an out-of-range heightMargin alone
     * still leaves the width margin in effect.
     */
    protected final void setWindowSize(final Dialog dialog, int widthMargin, int heightMargin) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            WindowManager wm = activity.getWindowManager();
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams lp = window.getAttributes();
                Point output = new Point();
                wm.getDefaultDisplay().getSize(output);

                if (widthMargin < 0 || output.x < widthMargin * 2) {
                    widthMargin = 0;
                }
                if (heightMargin < 0 || output.y < heightMargin * 2) {
                    heightMargin = 0;
                }

                lp.width = output.x - widthMargin * 2;
                lp.height = output.y - heightMargin * 2;
                window.setAttributes(lp);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void startActivity(Intent intent) {
        Context context = getContext();
        // With no context the package name is empty and the intent is not started at all.
        String packageName = context != null ? context.getApplicationInfo().packageName : "";

        if (intent != null && !packageName.isEmpty()) {
            intent.putExtra("EXTRA_START_ACTIVITY_FROM", packageName);
            super.startActivity(intent);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Unlike startActivity, an empty package name does not stop the launch; only a null intent
        // does.
        Context context = getContext();
        String packageName = context != null ? context.getApplicationInfo().packageName : "";

        if (intent != null) {
            intent.putExtra("EXTRA_START_ACTIVITY_FROM", packageName);
            super.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        Context context = getContext();
        String packageName = context != null ? context.getApplicationInfo().packageName : "";

        if (intent != null) {
            intent.putExtra("EXTRA_START_ACTIVITY_FROM", packageName);
            super.startActivityForResult(intent, requestCode, options);
        }
    }

    /**
     * The listener supplies the tag, a new instance when none is attached under it, and the setup
     * applied to whichever instance is used. Setup runs before the add, so a new dialog has its
     * fields in place when it is built.
     */
    protected static <T extends SDialogBase> void showDialog(SActivityBase activity, OnShowDialogListener listener) {
        FragmentManager fm = activity.getSupportFragmentManager();
        String tag = listener.tag();
        //优先复用已存在的同Tag对话框
        SDialogBase dialog = (SDialogBase) fm.findFragmentByTag(tag);
        if (dialog == null) {
            dialog = listener.newInstance();
        }
        listener.onShowDialog(dialog);

        //add()请求被记录还未被处理，如果再次重复请求add()会抛出异常而引发崩溃
        if (!activity.isFinishing() && !dialog.isAdded()) {
            // commitAllowingStateLoss lets the add go through even after the activity saved its
            // state, where commit() would throw.
            fm.beginTransaction()
                    .add(dialog, tag)
                    .commitAllowingStateLoss();
        }
    }

    private static void log(String log) {
        if (DEBUG) {
            Log.d(TAG, log);
        }
    }
}
