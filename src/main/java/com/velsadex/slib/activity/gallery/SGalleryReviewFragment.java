/*
 * Previews the media item that the host SGalleryActivity holds as current, with confirm and cancel
 * buttons that slide out to opposite edges. Confirm either opens SGalleryClipFragment when a clip
 * shape is set, or selects the item and closes this fragment. Cancel clears the activity's current
 * item and position, then closes. Each onResume reloads the image with Glide and shows both
 * buttons, and tapping the image toggles them.
 */
package com.velsadex.slib.activity.gallery;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.velsadex.slib.R;
import com.velsadex.slib.info.SMediaInfo;
import com.velsadex.slib.widget.SImageButton;
import com.velsadex.slib.widget.SSidePanelInterface;

public class SGalleryReviewFragment extends Fragment {
    private static final String TAG = "SGalleryReviewFragment";
    private static final boolean DEBUG = false;

    private SImageButton mSibConfirm;
    private SImageButton mSibCancel;

    /**
     * True while both buttons are hidden; they are always shown and hidden together.
     */
    private boolean mConfirmButtonHid;

    private ImageView mIvPhoto;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.slib_fragment_gallery_review, container, false);
        setupViews(v);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        SGalleryActivity activity = (SGalleryActivity) getActivity();
        if (activity != null) {
            update(activity);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void setupViews(View v) {
        final SGalleryActivity activity = (SGalleryActivity) getActivity();
        if (activity == null) {
            return;
        }

        mSibConfirm = v.findViewById(R.id.sib_confirm);
        mSibConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any clip shape other than CLIP_NONE goes through the clip screen; otherwise the
                // item is selected right away and this fragment is closed.
                if (activity.getClipShape() != SGalleryActivity.CLIP_NONE) {
                    activity.startFragment(SGalleryClipFragment.class);
                } else {
                    activity.selectCurItem();
                    activity.finishCurFragment();
                }
            }
        });

        mSibCancel = v.findViewById(R.id.sib_cancel);
        mSibCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.setCurMediaInfo(null);
                // Position -1, together with the null item, marks that nothing is current.
                activity.setCurPos(-1);
                activity.finishCurFragment();
            }
        });

        mIvPhoto = v.findViewById(R.id.iv_img_preview);
        mIvPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle the confirm and cancel buttons
                if (mConfirmButtonHid) {
                    mConfirmButtonHid = false;
                    mSibConfirm.show();
                    mSibCancel.show();
                } else {
                    mConfirmButtonHid = true;
                    mSibConfirm.hide(SSidePanelInterface.HideDirection.END);
                    mSibCancel.hide(SSidePanelInterface.HideDirection.START);
                }
            }
        });

        // The buttons start hidden, but update() in onResume shows them right after, so on first
        // display they slide in.
        mConfirmButtonHid = true;
        mSibConfirm.hide(SSidePanelInterface.HideDirection.END);
        mSibCancel.hide(SSidePanelInterface.HideDirection.START);
    }

    private void update(SGalleryActivity activity) {
        Uri uri = null;
        SMediaInfo info = activity.getCurMediaInfo();
        // With no current item, uri stays null and the request shows only the placeholder.
        if (info != null) {
            uri = info.uri;
        }
        log("uri: " + uri);

        // centerCrop fills the preview and crops overflow, and the placeholder is drawn until the
        // image arrives.
        Glide.with(activity)
                .load(uri)
                .apply(new RequestOptions()
                        .centerCrop()
                        .placeholder(R.drawable.xml_gal_preview_bg)
                )
                .into(mIvPhoto);

        mConfirmButtonHid = false;
        mSibConfirm.show();
        mSibCancel.show();
    }

    /**
     * Writes nothing unless DEBUG is true, and prefixes the calling thread id.
     */
    private static void log(String cont) {
        if (DEBUG) Log.d(TAG, "[" + Thread.currentThread().getId() + "] " + cont);
    }
}
