/*
 * Shows the crop screen over the picker. It loads the current item's image into a clip frame
 * shaped by the activity's crop settings and lets the user rotate it. On confirm it saves the crop
 * and finishes the activity with the saved path. setupViews wires the buttons once when the view
 * is created, and update reloads the image and note and shows the buttons on each resume. Tapping
 * the frame toggles the buttons, and cancel returns to the review fragment.
 */
package com.velsadex.slib.activity.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import com.velsadex.slib.R;
import com.velsadex.slib.info.SMediaInfo;
import com.velsadex.slib.utils.SFileManager;
import com.velsadex.slib.widget.SClipFrame;
import com.velsadex.slib.widget.SImageButton;
import com.velsadex.slib.widget.SSidePanelInterface;

public class SGalleryClipFragment extends Fragment {
    private static final boolean DEBUG = false;
    private static final String TAG = "SGalleryClipFragment";

    private SClipFrame mScfClip;
    private SImageButton mSibConfirm;
    private SImageButton mSibCancel;
    /**
     * True while both buttons are slid out of view; the frame's click listener flips it.
     */
    private boolean mConfirmButtonHid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.slib_fragment_gallery_clip, container, false);

        setupViews(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        final SGalleryActivity act = (SGalleryActivity) getActivity();
        if (act != null) {
            update(act);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void setupViews(View view) {
        final SGalleryActivity activity = (SGalleryActivity) getActivity();
        if (activity == null) {
            return;
        }

        mSibConfirm = view.findViewById(R.id.sib_confirm);
        mSibConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cropped bitmap is saved as a PNG in private storage. It is named after the
                // source file plus the clip suffix. The path is passed on only when the save
                // succeeds.
                Bitmap bmp = mScfClip.getBitmap();
                SMediaInfo mi = activity.getCurMediaInfo();
                // With no current item nothing is saved and the screen stays open.
                if (mi == null) {
                    return;
                }
                String fileName = SFileManager.getFileName(mi.filePath);
                log("fileName " + fileName);
                String filePath = SFileManager.getPrivateImagePath(activity, fileName + activity.getClipSuffix() + ".png");
                log("filePath " + filePath);
                boolean res = SFileManager.saveImageFile(filePath, bmp, 90, true) == SFileManager.RES_OK;
                log("saveImageFile res " + res);
                // A failed save leaves the screen open and sets no result.
                if (!res) {
                    return;
                }
                activity.setClipUriString(filePath);
                activity.confirm();
            }
        });

        mSibCancel = view.findViewById(R.id.sib_cancel);
        mSibCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces this overlay with the review fragment in the same container.
                activity.startFragment(SGalleryReviewFragment.class);
            }
        });

        view.findViewById(R.id.sib_rotate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mScfClip != null) {
                    // Each tap turns the image a further 90 degrees.
                    mScfClip.rotate(90);
                }
            }
        });

        mScfClip = view.findViewById(R.id.scf_img_clip);
        mScfClip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles both buttons together; they hide toward opposite edges, confirm to the
                // end and cancel to the start.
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
        // Buttons start hidden; update, called from onResume, shows them once an image is loaded.
        mConfirmButtonHid = true;
        mSibConfirm.hide(SSidePanelInterface.HideDirection.END);
        mSibCancel.hide(SSidePanelInterface.HideDirection.START);
    }

    /**
     * Reads the crop settings from the activity and decodes the current item's URI through the
     * content resolver.
     */
    private void update(SGalleryActivity activity) {
        SMediaInfo mi = activity.getCurMediaInfo();
        if (mi == null) {
            return;
        }

        int clipShape = activity.getClipShape();
        float clipW = activity.getClipW();
        float clipH = activity.getClipH();
        float clipR = activity.getClipR();
        InputStream is = null;
        try {
            is = activity.getContentResolver().openInputStream(mi.uri);
            Bitmap bmp = BitmapFactory.decodeStream(is);
            // Aspect ratio is height over width, e.g. W 400 and H 300 give 0.75. For a circle W
            // and H stay 0, so the float division gives NaN rather than throwing. An open or
            // decode exception is only logged and the frame is not set up.
            mScfClip.setup(bmp, clipShape, clipH / clipW, clipR);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        } finally {
            // The stream is closed in finally so it is released even when decoding throws.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    log("IOException: " + e.getMessage());
                }
            }
        }

        // getClipNote defaults to "", so the note view is normally set, possibly to blank text; it
        // is looked up through the activity's view hierarchy.
        String note = activity.getClipNote();
        if (note != null) {
            TextView tvNote = activity.findViewById(R.id.tv_note);
            tvNote.setText(note);
        }

        // Returning with an image loaded always shows both buttons again, whatever their state was
        // before pausing.
        mConfirmButtonHid = false;
        mSibConfirm.show();
        mSibCancel.show();
    }

    private static void log(String text) {
    }
}
