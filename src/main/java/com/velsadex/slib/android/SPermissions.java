/*
 * Requests runtime permissions for activities and reacts when some are refused. check requests
 * whatever is missing and keeps a static list of activities with a request in flight.
 * onRequestPermissionsResult, fed from the activity's callback, marks the activity's intent and
 * offers a dialog that opens app settings. hasPermission reads that mark so it does not ask again
 * right after a result came back. The two request codes decide whether closing that dialog also
 * finishes the activity.
 */
package com.velsadex.slib.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.widget.SOnWindowClosed;
import com.velsadex.slib.widget.SPromptWindow;

import java.util.ArrayList;
import java.util.List;

public class SPermissions {
    private static final String TAG = "SPermissions";
    static final boolean DEBUG = false;

    /**
     * Holds activities whose request was sent by check; entries are removed only when check runs
     * again for that activity.
     */
    private static List<Activity> mWaitResultActivityList = new ArrayList<>();

    /**
     * Returns true whenever any listed permission is missing, whether or not a request was sent on
     * this call. It returns false when all are granted or an argument is null. For example, with
     * one permission still missing, the first call requests it, the second only takes the activity
     * off the list, and the third requests again.
     */
    public static boolean check(Activity activity, List<String> pmList, boolean unforced) {
        if (activity == null || pmList == null) return false;

        log("check");

        List<String> reqList = new ArrayList<>();
        for (String pm : pmList) {
            log("pms " + pm);
            if (ContextCompat.checkSelfPermission(activity, pm) != PackageManager.PERMISSION_GRANTED) {
                // 需要解释的情形暂不考虑
                ActivityCompat.shouldShowRequestPermissionRationale(activity, pm);
                reqList.add(pm);
            }
        }
        if (!reqList.isEmpty()) {
            log("reqList.isEmpty() FALSE");
            // a pending request is toggled off instead of being sent again
            if (mWaitResultActivityList.contains(activity)) {
                log("mWaitResultActivityList.contains TRUE");
                mWaitResultActivityList.remove(activity);
            } else {
                log("mWaitResultActivityList.contains FALSE");
                mWaitResultActivityList.add(activity);
                String[] arr = new String[reqList.size()];
                reqList.toArray(arr);
                log("ActivityCompat.requestPermissions");
                // 9998: forced mode, 9999: normal mode
                ActivityCompat.requestPermissions(activity, arr, unforced ? SActivityBase.REQUEST_CODE_PERMISSION_UNFORCED : SActivityBase.REQUEST_CODE_PERMISSION);
            }
            return true;
        } else {
            log("reqList.isEmpty() TRUE");
            mWaitResultActivityList.remove(activity);
        }

        return false;
    }

    public static void onRequestPermissionsResult(final SActivityBase activity,
                                                        int reqCode, String[] permissions,
                                                        int[] grantResults) {
        log("onRequestPermissionsResult " + reqCode);
        // Results with other request codes are ignored, so the activity can pass every result
        // here.
        if (reqCode == SActivityBase.REQUEST_CODE_PERMISSION_UNFORCED || reqCode == SActivityBase.REQUEST_CODE_PERMISSION) {
            // Marks the intent so that the next hasPermission call on this activity skips its own
            // request once.
            activity.getIntent().putExtra("EXTRA_RESUME_ACTIVITY_FROM", "SPermissions");
            if (permissions.length > 0 && grantResults.length > 0) {
                StringBuilder denyPermissions = new StringBuilder();
                for (int i = 0; i < permissions.length; i++) {
                    // The loop stops at the shorter of the two arrays, so a permission with no
                    // result is not counted as denied.
                    if (i >= grantResults.length) break;
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        if (denyPermissions.length() > 0) {
                            denyPermissions.append(", ");
                        }
                        // Keeps only the text after the last dot, so "android.permission.CAMERA"
                        // becomes "CAMERA". The joined names are used only for the log and the
                        // empty check.
                        String[] sub = permissions[i].split("\\.");
                        denyPermissions.append(sub[sub.length - 1]);
                    }
                }
                String permDeniedList = denyPermissions.toString();
                if (!permDeniedList.isEmpty()) {
                    log("showGoSetWindow " + permDeniedList);
                    // Forced mode means the REQUEST_CODE_PERMISSION code; in that mode, choosing
                    // the second button finishes the activity.
                    showGoSetWindow(activity, reqCode == SActivityBase.REQUEST_CODE_PERMISSION);
                }
            }
        }
    }

    private static void showGoSetWindow(final SActivityBase activity, final boolean forced) {
        log("showGoSetWindow " + forced);
        String title = activity.getString(R.string.slib_need_permission);

        SPromptWindow dialog = new SPromptWindow(activity);
        dialog.setupButtons(activity.getString(R.string.slib_enable_now), SPromptWindow.BUTTON_HIGHLIGHT,
                activity.getString(R.string.slib_close), SPromptWindow.BUTTON_DIMMED);
        dialog.setOnWindowClosed(new SOnWindowClosed() {
            @Override
            public void onClosed(int opt) {
                if (opt == SPromptWindow.ANSWER_BUTTON1) {
                    // enable
                    Intent intent = new Intent();
                    intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                    activity.startActivity(intent);
                } else if (opt == SPromptWindow.ANSWER_BUTTON2) {
                    if (forced) {
                        activity.finish();
                    }
                }
            }
        });
        dialog.open(SPromptWindow.TYPE_SIMPLE, title, null);
    }

    /**
     * Returns true only when pm is already granted. Otherwise it returns false at once, and any
     * request it starts reports back later through onRequestPermissionsResult.
     */
    public static boolean hasPermission(final SActivityBase activity, String pm) {
        log("hasPermission? " + pm);
        boolean ret = false;
        if (ContextCompat.checkSelfPermission(activity, pm) != PackageManager.PERMISSION_GRANTED) {
            Bundle bundle = activity.getIntent().getExtras();
            String resumeFrom = "";
            if (bundle != null) {
                resumeFrom = bundle.getString("EXTRA_RESUME_ACTIVITY_FROM", "");
            }
            // The request is skipped when the intent carries the mark from
            // onRequestPermissionsResult, so a denial does not bring the system dialog straight
            // back.
            if (!resumeFrom.equals("SPermissions")) {
                ActivityCompat.requestPermissions(activity, new String[]{pm}, SActivityBase.REQUEST_CODE_PERMISSION_UNFORCED);
            }

        } else {
            ret = true;
        }
        // The mark is always removed, so it suppresses exactly one request.
        activity.getIntent().removeExtra("EXTRA_RESUME_ACTIVITY_FROM");
        return ret;
    }

    private static void log(String cont) {
        if (DEBUG) {
            Log.e(TAG, cont);
        }
    }
}
