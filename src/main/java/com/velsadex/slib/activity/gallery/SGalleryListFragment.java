/*
 * Shows a device media grid under a folder list that slides down from above the grid; picking a
 * folder refreshes the grid to that folder's path. Tapping a media item stores it in the host
 * SGalleryActivity and opens SGalleryReviewFragment. Views are wired once in onCreateView through
 * setupViews, and every onResume starts a load whose callback rebuilds the folder entries. The
 * folder list is moved only through translationY: minus its height hides it and 0 shows it, and
 * setFolderShown and folderAnim animate between the two. mFolderShown, mCurFolderIndex and
 * mFolderItemList are shared by the click handlers, the load callback and the animation code.
 */
package com.velsadex.slib.activity.gallery;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.RelativeLayout;

import com.velsadex.slib.R;
import com.velsadex.slib.info.SMediaFolderInfo;
import com.velsadex.slib.info.SMediaInfo;
import com.velsadex.slib.media.SMediaLibrary;
import com.velsadex.slib.widget.STextView;
import com.velsadex.slib.widget.listview.SListView;
import com.velsadex.slib.widget.listview.SListViewItem;
import com.velsadex.slib.widget.medialib.SMediaLibView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SGalleryListFragment extends Fragment {
    private static final String TAG = "SGalleryListFragment";
    private static final boolean DEBUG = false;

    /**
     * The one folder slide animation that may be running; folderAnim replaces it and onPause
     * cancels it, so at most one animator drives translationY.
     */
    private AnimatorSet mAnimatorSet;

    private SListView mFolderList;
    private List<SListViewItem> mFolderItemList;
    private STextView mStvTitle;
    private SMediaLibView mMediaLibView;

    /**
     * Stays true until the first layout gives the root a non-zero width, because the folder list's
     * height, and so its hidden offset, is unknown before then.
     */
    private boolean mLayoutPending = true;
    private boolean mFolderShown = false;
    /**
     * Position in mFolderItemList of the selected folder, where entry 0 is the all-pictures entry;
     * click handling assumes each item's index equals its list position.
     */
    private int mCurFolderIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (DEBUG) log("onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (DEBUG) log("onCreateView");

        View v = inflater.inflate(R.layout.slib_fragment_gallery_list, container, false);
        setupViews(v);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (DEBUG) log("onResume");

        // The host must be an SGalleryActivity, or the cast throws; getActivity() is null once the
        // fragment is detached.
        SGalleryActivity activity = (SGalleryActivity) getActivity();
        if (activity != null) {
            update(activity);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (DEBUG) log("onPause");

        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
    }

    private void setupViews(View v) {
        final SGalleryActivity activity = (SGalleryActivity) getActivity();
        if (activity == null) {
            return;
        }

        mLayoutPending = true;
        RelativeLayout layBase = v.findViewById(R.id.slib_fragment_gallery_list);
        layBase.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Hide the folder list above the view once the first layout is done
                if (mLayoutPending && v.getWidth() > 0) {
                    mLayoutPending = false;
                    mFolderShown = false;
                    mFolderList.setTranslationY(-mFolderList.getHeight());
                }
            }
        });

        RelativeLayout layTitle = v.findViewById(R.id.lay_title);
        layTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFolderShown(false);
            }
        });
        // Raises the title bar in its parent's drawing order so the folder list, while translated
        // upward, passes beneath it.
        layTitle.bringToFront();

        View sibBack = v.findViewById(R.id.sib_back);
        sibBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });

        View sibDone = v.findViewById(R.id.sib_done);
        sibDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.confirm();
            }
        });
        // The done button appears only when more than one item may be selected; with selMax 1 it
        // is gone.
        if (activity.getSelMax() > 1) {
            sibDone.setVisibility(View.VISIBLE);
        } else {
            sibDone.setVisibility(View.GONE);
        }

        mStvTitle = v.findViewById(R.id.stv_title);
        mStvTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFolderShown(!mFolderShown);
            }
        });

        mFolderList = v.findViewById(R.id.slv_folder);

        setupPhotoList(v, activity);
        setupFolderList();
        // Normally runs before layout: translationY 0 is not greater than -getHeight() = 0, so no
        // animation starts, but grid scrolling is enabled and the pull-down icon is set.
        setFolderShown(false);
    }

    private void update(SGalleryActivity activity) {
        load(activity);
    }

    private void setupPhotoList(View v, final SGalleryActivity activity) {
        mMediaLibView = v.findViewById(R.id.smv_photo);

        // The activity keeps this grid reference for its own use.
        activity.setMediaLibView(mMediaLibView);

        final int gridNum = activity.getGridNum();
        String[] selectedArr = activity.getSelectedArr();
        final int selMax = activity.getSelMax();
        mMediaLibView.setup(gridNum, selMax, true);
        mMediaLibView.setSelectedItems(selectedArr);
        mMediaLibView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any finger lift on the grid closes the folder list; returning false leaves
                // scrolling and item clicks to the grid itself.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    setFolderShown(false);
                }
                return false;
            }
        });
        mMediaLibView.setOnBlankClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFolderShown(false);
            }
        });
        mMediaLibView.setOnClickListener(new SMediaLibView.OnClickListener() {
            @Override
            public void onClick(SMediaInfo info, int pos) {
                // While the folder list is open, a tap only closes it; a null item opens nothing.
                if (mFolderShown) {
                    setFolderShown(false);
                } else {
                    if (info != null) {
                        // The item and position must be stored before startFragment, because the
                        // review fragment reads getCurMediaInfo in its onResume.
                        activity.setCurMediaInfo(info);
                        activity.setCurPos(pos);
                        activity.startFragment(SGalleryReviewFragment.class);
                    }
                }
            }
        });
    }

    private void setupFolderList() {
        mFolderItemList = new ArrayList<>();
        // Until the loader reports, the list holds only the all-pictures entry with count 0 and no
        // cover; mCurFolderIndex is 0, so that entry is marked selected.
        mFolderItemList.add(new SGalleryFolderItem(0, "", getString(R.string.slib_aga_all_pic), 0, null));
        SGalleryFolderItem item = (SGalleryFolderItem) mFolderItemList.get(mCurFolderIndex);
        item.selected = true;
        // Handlers are attached per item object, so this must run again whenever mFolderItemList
        // is replaced, as load does.
        setupEventHandler();
        mFolderList.init(mFolderItemList, SGalleryFolderItem.getLayoutResMap());
        mFolderList.setOnBlankClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFolderShown) {
                    setFolderShown(false);
                }
            }
        });
    }

    private void setupEventHandler() {
        for (SListViewItem item : mFolderItemList) {
            ((SGalleryFolderItem)item).setEventHandler(new SGalleryFolderItem.EventHandler() {
                @Override
                public void onClick(SGalleryFolderItem item) {
                    // Re-tapping the selected folder skips the refresh but still closes the list.
                    // Both the old and the new row are notified, so each redraws its selection
                    // state.
                    if (!item.selected) {
                        SGalleryFolderItem curItem = (SGalleryFolderItem) mFolderItemList.get(mCurFolderIndex);
                        curItem.selected = false;
                        mFolderList.notifyDataChanged(mCurFolderIndex);

                        item.selected = true;
                        mCurFolderIndex = item.index;
                        mFolderList.notifyDataChanged(mCurFolderIndex);

                        mStvTitle.setText(item.name);
                        mMediaLibView.refreshTo(item.path);
                    }
                    if (mFolderShown) {
                        setFolderShown(false);
                    }
                }
            });
        }
    }

    private void load(final SGalleryActivity activity) {
        // The callback rebuilds the entries from lib.mediaFolderList and skips empty folders; if
        // that list is null, the previous entries stay. Example: folders holding 3, 0 and 5 items
        // give all-pictures (8), first folder (3, index 1) and third folder (5, index 2), so each
        // index matches its list position.
        mMediaLibView.initLoader(activity, "", 1, new SMediaLibView.OnLoadFinished() {
            @Override
            public void onLoadFinished(SMediaLibrary lib) {
                if (DEBUG) log("onLoadFinished");
                if (lib.mediaFolderList != null) {
                    if (DEBUG) log("onLoadFinished mediaFolderList " + lib.mediaFolderList.size());
                    mFolderItemList = new ArrayList<>();
                    mFolderItemList.add(new SGalleryFolderItem(0, "", getString(R.string.slib_aga_all_pic), 0, null));
                    Uri uri = null;
                    int index = 1;
                    int sum = 0;
                    for (SMediaFolderInfo info : lib.mediaFolderList) {
                        if (info.mediaList.size() > 0) {
                            if (uri == null) {
                                uri = info.mediaList.get(0).uri;
                            }
                            sum += info.mediaList.size();
                            mFolderItemList.add(new SGalleryFolderItem(index, info.path, info.getName(), info.mediaList.size(), info.mediaList.get(0).uri));
                            index++;
                        }
                    }
                    // The "all pictures" entry gets the total count and the first cover
                    mCurFolderIndex = 0;
                    SGalleryFolderItem item = (SGalleryFolderItem) mFolderItemList.get(0);
                    item.selected = true;
                    item.num = sum;
                    item.uri = uri;
                    mStvTitle.setText(item.name);
                    setupEventHandler();
                    mFolderList.setItemList(mFolderItemList);
                }
            }
        });
        // Starts the load; onLoadFinished above runs when the library is ready.
        mMediaLibView.refreshTo(null);
    }

    /**
     * Showing slides the list from -height to 0 and blocks grid scrolling. Hiding re-enables
     * scrolling and animates from 0 to -height only while the list is not already fully up, so a
     * hidden list is not animated again.
     */
    private void setFolderShown(boolean shown) {
        mFolderShown = shown;
        if (shown) {
            mMediaLibView.setScrollEnabled(false);
            mStvTitle.setDrawables(0, R.drawable.img_pullup);
            folderAnim(-mFolderList.getHeight(), 0);
        } else {
            mMediaLibView.setScrollEnabled(true);
            mStvTitle.setDrawables(0, R.drawable.img_pulldown);
            if (mFolderList.getTranslationY() > -mFolderList.getHeight()) {
                folderAnim(0, -mFolderList.getHeight());
            }
        }
    }

    //animation------------------------------------------------------------------------------------
    private void folderAnim(float y1, float y2) {
        // Cancelling first stops two animators from driving translationY at once.
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
        mAnimatorSet = new AnimatorSet();
        Collection<Animator> animatorList = new ArrayList<>();

        ObjectAnimator objAnim = new ObjectAnimator();
        objAnim.setTarget(mFolderList);
        objAnim.setPropertyName("translationY");
        objAnim.setFloatValues(y1, y2);
        animatorList.add(objAnim);

        // Over 300 ms the overshoot (tension 1.8) carries the list past its target before settling
        // back.
        mAnimatorSet.setInterpolator(new OvershootInterpolator(1.8f));
        mAnimatorSet.setDuration(300);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        });
        mAnimatorSet.playTogether(animatorList);
        mAnimatorSet.start();
    }

    /**
     * Writes nothing unless DEBUG is true, and prefixes the calling thread id.
     */
    private static void log(String cont) {
        if (DEBUG) Log.d(TAG, "[" + Thread.currentThread().getId() + "] " + cont);
    }
}
