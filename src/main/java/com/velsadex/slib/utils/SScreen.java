/*
 * Keeps static screen metrics, loaded from an activity or context, and uses them to convert
 * between dp and px, size placeholder views for the status bar and navigation bar, and move a view
 * above the soft keyboard. load must run before the conversions and view sizing, since density
 * starts at -1 and screenWidth, screenHeight and viewAreaHeight start at 0. setStatusBarView
 * writes viewAreaHeight, which the listener from putAboveKeyboard later reads to estimate the
 * keyboard height. Each placeholder is sized again when its view attaches. The navigation
 * placeholder is also trimmed by a decor layout listener, and only the most recent one is kept.
 */
package com.velsadex.slib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.android.SBuild;
import com.velsadex.slib.info.SAppInfo;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class SScreen {
    private static final boolean DEBUG = false;
    private static final String TAG = SScreen.class.getSimpleName();

    private static final int STANDARD_STATUS_BAR_HEIGHT_IN_DP = 24;

    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int statusBarHeight = 0;
    /**
     * Stays negative until load runs. While it is negative, dp2Px and dpToPx return -1, and pxToDp
     * also returns -1 when it is zero.
     */
    public static float density = -1;

    /**
     * Height the activity content can use. It starts as screenHeight and drops by the standard
     * status bar height when no cutout inset is found. putAboveKeyboard measures the keyboard
     * against it.
     */
    private static int viewAreaHeight = 0;

    /**
     * The decor layout listener most recently added by startAmendNavBarHeight, held weakly so
     * that it does not keep a closed activity.
     */
    private static WeakReference<ViewTreeObserver.OnGlobalLayoutListener> sAmendNavBarListener =
            new WeakReference<>(null);

    /**
     * Sets only density and leaves the screen sizes and statusBarHeight unchanged. A null context
     * does nothing.
     */
    public static void load(Context ctx) {
        if(ctx != null) {
            DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
            density = dm.density;
        }
    }

    /**
     * Fills every metric from the usable size of the default display and resets viewAreaHeight to
     * the full height, undoing any earlier status bar deduction.
     */
    public static void load(SActivityBase activity) {
        if(activity != null) {
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            Point point = new Point();
            activity.getWindowManager().getDefaultDisplay().getSize(point);
            screenWidth = point.x;
            viewAreaHeight = screenHeight = point.y;
            statusBarHeight = (int) activity.getResources().getDimension(R.dimen.status_bar_height);
            density = dm.density;
        }
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. For example, 3 dp at density
     * 1.5 is 4.5, plus 0.5 is 5.0, which gives 5.
     */
    public static int dp2Px(float dp) {
        if(density < 0)
            return -1;
        return (int)(dp * density + 0.5f);
    }

    /**
     * Unrounded counterpart of dp2Px, with the same -1 result before load.
     */
    public static float dpToPx(float dp) {
        if(density < 0)
            return -1;
        return dp * density;
    }

    /**
     * Zero density is also rejected here so that the division never uses it.
     */
    public static float pxToDp(float px) {
        if(density <= 0)
            return -1;
        return px / density;
    }

    /**
     * res supplies every configuration value except fontScale, while ctx only creates the context
     * that the returned resources come from. Both must be non-null.
     */
    public static Resources getDefFontResources(Context ctx, Resources res) {
        Configuration conf = new Configuration();
        Configuration curConf = new Configuration(res.getConfiguration());
        // setToDefaults gives the default fontScale, which is copied onto a copy of the
        // configuration returned by res, so text ignores the user's font size setting.
        conf.setToDefaults();
        curConf.fontScale = conf.fontScale;
        return ctx.createConfigurationContext(curConf).getResources();
    }

    /**
     * 设置状态栏是否使用浅色主题（深色图标），该功能仅在 M 及以上版本有效
     *
     * @param activity    被设置的 activity
     * @param lightColor  是否使用浅色主题
     */
    public static void setStatusBarLightTheme(Activity activity, boolean lightColor) {
        // Below M nothing changes. Other system UI flags already on the decor view are kept, and
        // only the light status bar bit is set or cleared.
        if (SBuild.isMarshmallow()) {
            int option = activity.getWindow().getDecorView().getSystemUiVisibility();
            if (lightColor) {
                option |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                option &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            activity.getWindow().getDecorView().setSystemUiVisibility(option);
        }
    }

    /**
     * Chooses the effect by API level. From Lollipop the status bar becomes transparent and
     * translucent, KitKat only makes it translucent, and older versions fall back to full screen,
     * which hides the status bar.
     */
    public static void setTranslucentStatusBar(Activity activity) {
        if (SBuild.isLollipop()) {
            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else if (SBuild.isKitKat()) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Returns the top safe inset of the display cutout in px. It returns 0 below Pie, for a null
     * view, when the view has no root insets (for example, before it is attached), or when the
     * window has no cutout.
     */
    public static int getCutoutHeight(View v) {
        if (SBuild.isPie()) {
            WindowInsets windowInsets = null;
            if (v != null) {
                windowInsets = v.getRootWindowInsets();
                log("getRootWindowInsets " + (windowInsets != null));
            }
            DisplayCutout cutout = null;
            if (windowInsets != null) {
                cutout = windowInsets.getDisplayCutout();
                log("getDisplayCutout " + (cutout != null));
            }
            int h;
            if (cutout != null) {
                h = cutout.getSafeInsetTop();
                log("getSafeInsetTop -> h " + h);
                return h;
            }
        }

        return 0;
    }

    /**
     * Sizes the view with id layStatusBarResId to cover the status bar area. A null activity, a
     * zero id or a missing view does nothing.
     */
    public static void supportFixForCutout(SActivityBase activity, int layStatusBarResId) {
        if(activity != null && layStatusBarResId != 0) {
            View view = activity.findViewById(layStatusBarResId);
            log("supportFixForCutout " + (view != null));
            if(view != null) {
                // isAttachedToWindow exists only from KitKat, so below it the listener is always
                // added. The listener is never removed, so every later attach sizes the view
                // again.
                if (!SBuild.isKitKat() || !view.isAttachedToWindow()) { //尚未附加到窗口时，附加后再设置一次
                    view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                        @Override
                        public void onViewAttachedToWindow(View v) {
                            setStatusBarView(v);
                        }

                        @Override
                        public void onViewDetachedFromWindow(View v) {

                        }
                    });
                }

                // Sizing also happens at once, so a view that is not yet attached gets the
                // fallback height until it attaches.
                setStatusBarView(view);
            }
        }
    }

    /**
     * Uses the cutout inset as the height when it is positive, and otherwise uses the standard 24
     * dp, which is also subtracted from screenHeight to give viewAreaHeight. For example,
     * screenHeight 1920 at density 3 with no cutout gives h 72 and viewAreaHeight 1848. The view
     * must have layout params, so it needs a parent.
     */
    private static void setStatusBarView(View view) {
        if(view != null) {
            int h = getCutoutHeight(view);
            if(h <= 0) {
                h = dp2Px(STANDARD_STATUS_BAR_HEIGHT_IN_DP);
                viewAreaHeight = screenHeight - h;
            } else
                viewAreaHeight = screenHeight;

            ViewGroup.LayoutParams layParams = view.getLayoutParams();
            layParams.height = h;
            view.setLayoutParams(layParams);
        }
    }

    /**
     * Returns 0 when gesture navigation is reported as on or when the platform dimen
     * navigation_bar_height cannot be found. Otherwise it returns that dimen in pixels, without
     * checking whether a bar is actually shown.
     */
    public static int getNavigationBarHeight(Context ctx) {
        log("getNavigationBarHeight IN");
        int h = 0;
        if(!navigationGestureEnabled(ctx)) {
            Resources resources = ctx.getResources();
            int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                h = resources.getDimensionPixelSize(resourceId);
                log("getNavigationBarHeight " + h);
            }
        }
        log("getNavigationBarHeight out " + h);
        return h;
    }

    /**
     * Infers a bar when the real display height differs from the usable height. Only heights are
     * compared, so a difference in width alone gives false.
     */
    public static boolean hasNavigationBar(SActivityBase activity) {
        Display d = activity.getWindowManager().getDefaultDisplay();
        Point realDisplaySize = new Point();
        Point displaySize = new Point();
        d.getSize(displaySize);
        d.getRealSize(realDisplaySize);
        return realDisplaySize.y != displaySize.y;
    }

    /**
     * The flag set here replaces all other system UI flags on the decor view. Nothing is set when
     * no bar is detected.
     */
    public static void hideNavigationBar(SActivityBase activity) {
        if(activity == null) return;

        if(hasNavigationBar(activity)) {
            View view = activity.getWindow().getDecorView();
            view.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
            );
        }
    }

    /**
     * Uses the same attach handling as supportFixForCutout, but sizes a placeholder for the
     * navigation bar.
     */
    public static void setupFakeNavigationBar(final SActivityBase activity, int layNavigationBarResId) {
        if(activity != null && layNavigationBarResId != 0) {
            View view = activity.findViewById(layNavigationBarResId);
            log("setupFakeNavigationBar " + (view != null));
            if(view != null) {
                if (!SBuild.isKitKat() || !view.isAttachedToWindow()) { //尚未附加到窗口时，附加后再设置一次
                    view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                        @Override
                        public void onViewAttachedToWindow(View v) {
                            setNavigationBarView(activity, v);
                        }

                        @Override
                        public void onViewDetachedFromWindow(View v) {

                        }
                    });
                }

                setNavigationBarView(activity, view);
            }
        }
    }

    /**
     * Shows the placeholder at the navigation bar height only when a bar is detected and its
     * height is positive, and otherwise hides it with GONE.
     */
    private static void setNavigationBarView(final SActivityBase activity, final View view) {
        if(view != null && activity != null) {
            int h = 0;
            if(SScreen.hasNavigationBar(activity)) {
                h = SScreen.getNavigationBarHeight(activity);
            }
            if(h > 0) {
                view.setVisibility(View.VISIBLE);

                // Replaces the previously added decor layout listener with a new one. It
                // trims the height set below once layout runs.
                startAmendNavBarHeight(activity, view);

                ViewGroup.LayoutParams layParams = view.getLayoutParams();
                layParams.height = h;
                view.setLayoutParams(layParams);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The listener runs on every decor layout. When the top of the view lies inside the visible
     * frame but its bottom extends past it, the height is cut to the part that fits. For example,
     * top 1700, height 126 and visible height 1800 give 100. A view that fits, or that starts at
     * or below the frame height, keeps its height.
     */
    private static void startAmendNavBarHeight(final SActivityBase activity, final View view) {
        final ViewTreeObserver vto = activity.getWindow().getDecorView().getViewTreeObserver();
        ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new
                ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect visibleFrameRect = new Rect();
                        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrameRect);
                        int visibleFrameHeight = visibleFrameRect.height();

                        int currentHeight = view.getHeight();
                        int top = view.getTop();
                        log("visibleFrameHeight " + visibleFrameHeight);
                        log("top " + top);

                        // Skips layouts before the view is measured or placed, and also skips a
                        // view whose top is 0.
                        if (visibleFrameHeight <= 0 || top <= 0|| currentHeight <= 0) {
                            return;
                        }

                        int h = -1;
                        if(top < visibleFrameHeight && top + currentHeight > visibleFrameHeight) { //上边在显示区域（例如键盘）内就处理
                            h = visibleFrameHeight - top;
                        }

                        if (h >= 0) {
                            ViewGroup.LayoutParams layParams = view.getLayoutParams();
                            layParams.height = h;
                            view.setLayoutParams(layParams);
                        }
                    }
        };
        // Removing the previous listener first means repeated setup on the same decor view leaves
        // a single trimming listener there.
        vto.removeOnGlobalLayoutListener(sAmendNavBarListener.get());
        sAmendNavBarListener = new WeakReference<>(globalLayoutListener);
        vto.addOnGlobalLayoutListener(globalLayoutListener);
    }

    /**
     * Reads the brand-specific global setting. A missing setting counts as 0, which means gestures
     * are off.
     */
    public static boolean navigationGestureEnabled(Context ctx) {
        int val = Settings.Global.getInt(ctx.getContentResolver(), getNavigationGestureSetting(), 0);
        log("navigationGestureEnabled " + val);
        return val != 0;
    }

    /**
     * Chooses the Settings.Global key by the brand id from SAppInfo, and any id other than the
     * four listed gets the default key. The id must not be null, because a switch on a null string
     * throws NullPointerException.
     */
    public static String getNavigationGestureSetting() {
        String id = SAppInfo.getBrandId();
        log("brandId " + id);

        switch(id) {
            case "1+":
            case "op":
            case "vv":
                return "navigation_gesture_on";
            case "xm":
                return "force_fsg_nav_bar";
        }

        return "navigationbar_is_min";
    }

    /**
     * The listener is never removed. Calling again adds another listener, which keeps its own
     * last diff.
     */
    public static void putAboveKeyboard(final Activity activity, final View view, final AboveKeyboardEventHander handler) {
        if(activity != null && view != null) {
            final ViewTreeObserver vto = activity.getWindow().getDecorView().getViewTreeObserver();
            ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new
                ViewTreeObserver.OnGlobalLayoutListener() {
                    // Starts at 0, so nothing happens until the visible frame height first differs
                    // from viewAreaHeight.
                    private int lastDiff = 0;

                    @Override
                    public void onGlobalLayout() {
                        Rect rect = new Rect();
                        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

                        log("r.top " + rect.top);
                        log("r.bottom " + rect.bottom);
                        log("viewAreaHeight " + viewAreaHeight);
                        // Estimates the keyboard height as how much shorter the visible frame is
                        // than viewAreaHeight. When viewAreaHeight is still 0, every diff is
                        // negative and the view counts as not over a keyboard.
                        final int diff = (viewAreaHeight) - (rect.bottom - rect.top);
                        if (diff != lastDiff) {
                            lastDiff = diff;
                            log("diff " + diff);
                            // With viewAreaHeight 1848, diff must exceed 308 to count as shown. A
                            // diff of 800 then moves the view up by 800 px.
                            boolean hasShown = diff > viewAreaHeight / 6; // Approximate height of the soft keyboard
                            log("showing " + hasShown);
                            if(hasShown) {
                                int h = -diff;
                                log("-diff " + h);
                                // Raising is instant with duration 0, while lowering uses the
                                // default animation duration.
                                view.animate().translationY(h).setDuration(0).start();
                            } else
                                view.animate().translationY(0).start();

                            // The handler is told only when diff changes, not on every layout.
                            if (handler != null)
                                handler.onKeyboardTurn(hasShown);
                        }
                    }
                };
            vto.addOnGlobalLayoutListener(globalLayoutListener);
        }
    }

    /**
     * peekDecorView returns null before the window has a decor view, and then nothing is hidden.
     */
    public static void closeSoftKeyboard(final Activity activity) {
        if (activity == null) {
            return;
        }

        View view = activity.getWindow().peekDecorView();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The result follows Locale.getDefault for the process.
     */
    public static boolean isRTL() {
        int dir = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault());
        log("dir " + dir);
        return dir == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * The body is empty, so log calls have no effect, although their string arguments are still
     * built.
     */
    private static void log(String cont) {
    }

    /**
     * Callback for putAboveKeyboard. The flag is true when the keyboard is judged to be shown.
     */
    public interface AboveKeyboardEventHander {
        void onKeyboardTurn(boolean lsShown);
    }
}
