/*
 * Runs a media picker that lets a caller choose one or more images, and optionally crop one, then
 * returns the choice as an activity result. The static startActivityForResult helpers pack these
 * settings into intent extras: the selection limit, the grid size, the preselected items as a JSON
 * array and the crop settings. onResume parses the extras and starts the list fragment. The
 * gallery fragments read those settings, and share the current item, its position, the media
 * library view and the crop path, through package-private accessors. They call selectCurItem,
 * confirm or startFragment, and every fragment swap is deferred through startFragment.
 */
package com.velsadex.slib.activity.gallery;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.google.gson.Gson;
import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.dialog.SDialogBase;
import com.velsadex.slib.info.SMediaInfo;
import com.velsadex.slib.widget.medialib.SMediaLibView;

import java.io.File;
import java.util.ArrayList;

public class SGalleryActivity extends SActivityBase {
    private static final String TAG = "SGalleryActivity";
    private static final boolean DEBUG = false;

    private static final String EXTRA_CUR_SELECTED_ARRAY = "EXTRA_CUR_SELECTED_ARRAY";
    private static final String EXTRA_SELECTION_MAX = "EXTRA_SELECTION_MAX";
    public static final String EXTRA_RESULT_PATH_LIST = "EXTRA_RESULT_PATH_LIST";
    public static final String EXTRA_RESULT_CLIP = "EXTRA_RESULT_CLIP";
    private static final String EXTRA_GRID_NUM = "EXTRA_GRID_NUM";
    public static final int GRID_MIN = 1;
    public static final int GRID_MAX = 6;
    public static final int GRID_DEFAULT = 4;
    private static final String EXTRA_CLIP_SUFFIX = "EXTRA_CLIP_SUFFIX";
    private static final String EXTRA_CLIP_SHAPE = "EXTRA_CLIP_SHAPE";
    private static final String EXTRA_CLIP_W = "EXTRA_CLIP_W";
    private static final String EXTRA_CLIP_H = "EXTRA_CLIP_H";
    private static final String EXTRA_CLIP_R = "EXTRA_CLIP_R";
    private static final String EXTRA_CLIP_NOTE = "EXTRA_CLIP_NOTE";
    public static final int CLIP_NONE = -1;
    public static final int CLIP_SHAPE_RECT = 0;
    public static final int CLIP_SHAPE_ROUND_RECT = 1;
    public static final int CLIP_SHAPE_CIRCLE = 2;
    public static final int SELECTION_SINGLE = 1;

    /**
     * 1 means single selection, where picking an item confirms at once; larger values leave
     * selection to the media library view.
     */
    private int mSelMax = SELECTION_SINGLE;
    /**
     * Preselected entries decoded from the JSON extra; stays an empty array when no extras arrive.
     */
    private String[] mSelectedArr = new String[]{};
    private int mGridNum = GRID_DEFAULT;
    /**
     * Stays CLIP_NONE unless a known shape arrives with positive size values, as checked in
     * parseIntentExtra.
     */
    private int mClipShape = CLIP_NONE;
    private String mClipSuffix = "";
    private float mClipW, mClipH, mClipR;
    private String mClipNote = "";

    /**
     * Current item, its position in the media library view, and the saved crop path; fragments set
     * these through the setters and confirm reads them.
     */
    private SMediaInfo mCurMediaInfo;
    private int mCurPos = -1;
    /**
     * Starts empty and is non-null, so confirm always adds the clip extra, carrying no path when
     * nothing was cropped.
     */
    private String mClipUriString = "";

    private SMediaLibView mMediaLibView;

    /**
     * Overlay fragment (review or clip) in the frame container; null when only the list shows,
     * which decides what back does.
     */
    private Fragment mCurFragment;
    /**
     * Set only when runnableList actually runs, so later resumes do not queue a second list
     * fragment once it exists.
     */
    private boolean mListFragmentStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already in place while the base class's
        // onCreate runs.
        passwordProtectLayResId = R.id.slib_aga_lay_password_protect;
        super.onCreate(savedInstanceState);
        // Reading external storage is needed to list media, so it joins the base class's
        // permission list.
        permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        setContentView(R.layout.slib_activity_gallery);

        // Glide uses less memory while the picker is open; onDestroy puts it back to NORMAL.
        Glide.get(this).setMemoryCategory(MemoryCategory.LOW);

        // Cancel is the default result, so any exit other than confirm reports cancellation.
        setResult(RESULT_CODE_CANCEL);
    }

    @Override
    public void onResume() {
        super.onResume();
        log("onResume");
        // Flag from the base class; when set, the extras are not parsed again and no fragment is
        // started.
        if (isOnResumeFinished) {
            return;
        }

        parseIntentExtra();

        // startFragment defers the transaction, so this flag is still false until the list
        // runnable has run.
        if (!mListFragmentStarted) {
            startFragment(SGalleryListFragment.class);
        }
    }

    private void parseIntentExtra() {
        Intent incomingIntent = getIntent();
        Bundle bundle = incomingIntent.getExtras();

        if (bundle != null) {
            mSelMax = bundle.getInt(EXTRA_SELECTION_MAX, SELECTION_SINGLE);

            // A missing extra falls back to "[]", which Gson decodes to an empty array.
            String jsonArr = bundle.getString(EXTRA_CUR_SELECTED_ARRAY, "[]");
            Gson gson = new Gson();
            mSelectedArr = gson.fromJson(jsonArr, String[].class);

            mGridNum = bundle.getInt(EXTRA_GRID_NUM, GRID_DEFAULT);

            mClipSuffix = bundle.getString(EXTRA_CLIP_SUFFIX, "");
            mClipShape = bundle.getInt(EXTRA_CLIP_SHAPE, CLIP_NONE);
            // getFloat gives 0 for a missing key, so absent sizes fail the checks below.
            mClipW = bundle.getFloat(EXTRA_CLIP_W);
            mClipH = bundle.getFloat(EXTRA_CLIP_H);
            mClipR = bundle.getFloat(EXTRA_CLIP_R);
            mClipNote = bundle.getString(EXTRA_CLIP_NOTE, "");
            // The shape is dropped when its sizes cannot form a frame: a circle needs a positive
            // radius, and the rectangles need positive width and height. For example, a circle
            // sent with R = 0 becomes CLIP_NONE.
            if (mClipShape == CLIP_SHAPE_CIRCLE && mClipR <= 0) {
                mClipShape = CLIP_NONE;
            } else if ((mClipShape == CLIP_SHAPE_ROUND_RECT || mClipShape == CLIP_SHAPE_RECT) &&
                    (mClipW <= 0 || mClipH <= 0)) {
                mClipShape = CLIP_NONE;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Uses fade animations for the transition that takes this activity off screen.
        overridePendingTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_fade_out);
    }

    @Override
    public void onDestroy() {
        // Restores the memory category lowered in onCreate before the base class tears down.
        Glide.get(this).setMemoryCategory(MemoryCategory.NORMAL);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        log("requestCode " + requestCode);

        // Result of the system camera launched from the media library view
        if (requestCode == REQUEST_CODE_SYS_CAMERA) {
            log("REQUEST_CODE_SYS_CAMERA resultCode " + resultCode);
            // Path recorded by the media library view when it launched the camera; both branches
            // below use it.
            String fileName = SMediaLibView.getLastTakePhotoFileName();
            log("REQUEST_CODE_SYS_CAMERA fileName " + fileName);
            // A cancelled or failed capture removes the file reserved for the photo; errors are
            // only logged.
            if (resultCode != RESULT_OK) {
                try {
                    log("REQUEST_CODE_SYS_CAMERA delete " + fileName);
                    File file = new File(fileName);
                    if (file.exists()) {
                        boolean res = file.delete();
                        log("res: " + res);
                    }
                } catch (Exception e) {
                    log("Exception: " + e.getMessage());
                }
            }

            // Sent whether the photo was kept or deleted, so the media index is told about the
            // file either way.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(new File(fileName)));
            sendBroadcast(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the review or clip overlay; the activity itself leaves only when no
        // overlay is shown.
        if (mCurFragment != null) {
            startFragment(null);
        } else {
            super.onBackPressed();
        }
    }

    int getSelMax() {
        return mSelMax;
    }

    String[] getSelectedArr() {
        return mSelectedArr;
    }

    int getGridNum() {
        return mGridNum;
    }

    String getClipSuffix() {
        return mClipSuffix;
    }

    int getClipShape() {
        return mClipShape;
    }

    float getClipW() {
        return mClipW;
    }

    float getClipH() {
        return mClipH;
    }

    float getClipR() {
        return mClipR;
    }

    String getClipNote() {
        return mClipNote;
    }

    SMediaInfo getCurMediaInfo() {
        return mCurMediaInfo;
    }

    void setCurMediaInfo(SMediaInfo value) {
        mCurMediaInfo = value;
    }

    void setMediaLibView(SMediaLibView value) {
        mMediaLibView = value;
    }

    void setCurPos(int value) {
        mCurPos = value;
    }

    void setClipUriString(String value) {
        mClipUriString = value;
    }

    /**
     * In single mode picking confirms immediately; otherwise the item at mCurPos is passed to the
     * media library view, skipped when no position has been set (-1) or no view has been
     * registered.
     */
    void selectCurItem() {
        if (mSelMax == SELECTION_SINGLE) {
            confirm();
        } else {
            if (mCurPos >= 0 && mMediaLibView != null) {
                log("mCurPos " + mCurPos);
                mMediaLibView.selectItem(mCurPos);
            }
        }
    }

    /**
     * Builds the result: single mode returns the current item's URI, multi mode returns the URIs
     * of the view's selected items (an empty list if no view was registered), then finishes with
     * RESULT_CODE_OK.
     */
    void confirm() {
        Intent intent = new Intent();
        ArrayList<String> selectedList = new ArrayList<>();
        selectedList.clear();
        if (mSelMax == SELECTION_SINGLE) {
            // Requires a fragment to have set mCurMediaInfo first; a null here throws.
            selectedList.add(mCurMediaInfo.uri.toString());
        } else {
            if (mMediaLibView != null) {
                for (SMediaInfo mi :
                        mMediaLibView.getSelectedItems()) {
                    selectedList.add(mi.uri.toString());
                }
            }
        }
        intent.putStringArrayListExtra(EXTRA_RESULT_PATH_LIST, selectedList);
        if (mClipUriString != null) {
            intent.putExtra(EXTRA_RESULT_CLIP, mClipUriString);
        }
        setResult(RESULT_CODE_OK, intent);
        finish();
    }

    /**
     * The list goes into its own container, separate from the frame container the overlays use, so
     * overlays sit on top without removing it. commitAllowingStateLoss is used because the
     * runnable runs later from the handler, possibly after state was saved.
     */
    private Runnable runnableList = new Runnable() {
        @Override
        public void run() {
            mListFragmentStarted = true;
            Fragment newFragment = new SGalleryListFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager
                    .beginTransaction()
                    .replace(R.id.slib_aga_list_container, newFragment)
                    .commitAllowingStateLoss();
        }
    };

    /**
     * Replaces any overlay with the review fragment, using zoom animations, and records it as the
     * current overlay.
     */
    private Runnable runnableReview = new Runnable() {
        @Override
        public void run() {
            mCurFragment = new SGalleryReviewFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.anim_activity_zoom_enter, R.anim.anim_activity_zoom_exit);
            fragmentTransaction.replace(R.id.slib_aga_frame_container, mCurFragment)
                    .commitAllowingStateLoss();
        }
    };

    /**
     * Same as review but without custom animations.
     */
    private Runnable runnableClip = new Runnable() {
        @Override
        public void run() {
            mCurFragment = new SGalleryClipFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager
                    .beginTransaction()
                    .replace(R.id.slib_aga_frame_container, mCurFragment)
                    .commitAllowingStateLoss();
        }
    };

    /**
     * Removes the overlay with zoom animations and clears mCurFragment; does nothing when no
     * overlay is shown.
     */
    private Runnable runnableEmpty = new Runnable() {
        @Override
        public void run() {
            if (mCurFragment != null) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.anim_activity_zoom_enter, R.anim.anim_activity_zoom_exit);
                fragmentTransaction.remove(mCurFragment)
                        .commitAllowingStateLoss();
                mCurFragment = null;
            }
        }
    };

    /**
     * Maps the class to its runnable; null or any other class removes the overlay. The inner post
     * then a 20 ms postDelayed runs the transaction after the current message and those already
     * queued, so mCurFragment changes only later, not on return. new Handler() binds to the
     * calling thread's looper, so this must run on a looper thread.
     */
    void startFragment(Class<?> cls) {
        final Runnable fragmentTobe =
                (cls == SGalleryReviewFragment.class)
                        ? runnableReview
                        : (cls == SGalleryClipFragment.class)
                        ? runnableClip
                        : (cls == SGalleryListFragment.class)
                        ? runnableList
                        : runnableEmpty;
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                handler.postDelayed(fragmentTobe, 20);
            }
        });
    }

    /**
     * Closes the overlay only if one is shown, via the deferred removal.
     */
    void finishCurFragment() {
        if (mCurFragment != null) {
            startFragment(null);
        }
    }

    /**
     * Launch for selection. It returns silently unless the owner is an SActivityBase or
     * SDialogBase and requestCode lies in the gallery range. A selMax of 0 or less, or a gridNum
     * outside 1..6, leaves the extra out, so SELECTION_SINGLE or GRID_DEFAULT (4) applies.
     */
    public static void startActivityForResult(Object mOwner, int requestCode, int selMax, int gridNum, String curSelJson) {
        if (!((mOwner instanceof SActivityBase) || (mOwner instanceof SDialogBase))) {
            return;
        }

        if (requestCode < REQUEST_CODE_GALLERY_START__ || requestCode > REQUEST_CODE_GALLERY_END__) {
            return;
        }

        // The SActivityBase check above guarantees one of the two casts succeeds.
        Context ctx = (mOwner instanceof SActivityBase)
                ? (SActivityBase) mOwner
                : ((SDialogBase) mOwner).getContext();
        Intent intent = new Intent(ctx, SGalleryActivity.class);
        if (selMax > 0) {
            intent.putExtra(EXTRA_SELECTION_MAX, selMax);
        }

        if (gridNum >= GRID_MIN && gridNum <= GRID_MAX) {
            intent.putExtra(EXTRA_GRID_NUM, gridNum);
        }

        if (curSelJson != null) {
            intent.putExtra(EXTRA_CUR_SELECTED_ARRAY, curSelJson);
        }

        if (mOwner instanceof SActivityBase) {
            SActivityBase ctxAct = (SActivityBase) mOwner;
            ctxAct.startActivityForResult(intent, requestCode);
            // Only the activity owner gets the fade transition; a dialog owner launches without
            // it.
            ctxAct.overridePendingTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_fade_out);
        } else {
            ((SDialogBase) mOwner).startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Launch for cropping. No selection limit is sent, so the picker runs in single mode. Owner
     * and requestCode are checked as in the selection launcher.
     */
    public static void startActivityForResult(Object mOwner, int requestCode, int gridNum, String clipSuffix, int clipShape, float clipW, float clipH, float clipR, String clipNote) {
        if (!((mOwner instanceof SActivityBase) || (mOwner instanceof SDialogBase))) {
            return;
        }

        if (requestCode < REQUEST_CODE_GALLERY_START__ || requestCode > REQUEST_CODE_GALLERY_END__) {
            return;
        }

        Context ctx = (mOwner instanceof SActivityBase)
                ? (SActivityBase) mOwner
                : ((SDialogBase) mOwner).getContext();
        Intent intent = new Intent(ctx, SGalleryActivity.class);

        if (gridNum >= GRID_MIN && gridNum <= GRID_MAX) {
            intent.putExtra(EXTRA_GRID_NUM, gridNum);
        }

        if (clipSuffix != null) {
            intent.putExtra(EXTRA_CLIP_SUFFIX, clipSuffix);
        }

        // Sends only the sizes each shape uses: a circle sends R, a rectangle W and H, and a round
        // rectangle all three. An unknown shape is sent as CLIP_NONE.
        switch (clipShape) {
            default:
                intent.putExtra(EXTRA_CLIP_SHAPE, CLIP_NONE);
                break;

            case CLIP_SHAPE_CIRCLE:
                intent.putExtra(EXTRA_CLIP_SHAPE, CLIP_SHAPE_CIRCLE);
                intent.putExtra(EXTRA_CLIP_R, clipR);
                break;

            case CLIP_SHAPE_ROUND_RECT:
                intent.putExtra(EXTRA_CLIP_SHAPE, CLIP_SHAPE_ROUND_RECT);
                intent.putExtra(EXTRA_CLIP_W, clipW);
                intent.putExtra(EXTRA_CLIP_H, clipH);
                intent.putExtra(EXTRA_CLIP_R, clipR);
                break;

            case CLIP_SHAPE_RECT:
                intent.putExtra(EXTRA_CLIP_SHAPE, CLIP_SHAPE_RECT);
                intent.putExtra(EXTRA_CLIP_W, clipW);
                intent.putExtra(EXTRA_CLIP_H, clipH);
                break;
        }

        if (clipNote != null) {
            intent.putExtra(EXTRA_CLIP_NOTE, clipNote);
        }

        if (mOwner instanceof SActivityBase) {
            SActivityBase ctxAct = (SActivityBase) mOwner;
            ctxAct.startActivityForResult(intent, requestCode);
            ctxAct.overridePendingTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_fade_out);
        } else {
            ((SDialogBase) mOwner).startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Empty body, so every log call discards its text.
     */
    private static void log(String text) {
    }
}
