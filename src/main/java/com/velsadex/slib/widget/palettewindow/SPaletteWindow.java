/*
 * Shows a full-screen palette popup over the owner view that lets the user pick a color and copy
 * it into one slot of a color array. open() builds the popup and wires its controls. The palette
 * view sets the source color, and the color bar's selected entry is the destination. The replace
 * button writes the source into the array at the bar's index and refreshes both previews. Every
 * way of closing (close button, back key, popup dismissal) goes through close(), which reports the
 * closing to the listener once.
 */
package com.velsadex.slib.widget.palettewindow;

import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.widget.SColorBar;
import com.velsadex.slib.widget.SOnWindowClosed;

public class SPaletteWindow {
    private final static String TAG = "SPaletteWindow";
    private final static boolean DEBUG = false;

    private PopupWindow mPopupWindow;
    private RelativeLayout mLayWindow;
    private SColorBar mColorBar;

    private View mOwner;

    private int[] mColorSet;
    private boolean mOpened;
    private int mSrcColor;

    private SOnWindowClosed mOnWindowClosed;

    /**
     * Keeps the caller's array by reference, so replacements made in the window change that same
     * array. Nothing is shown until open().
     */
    public SPaletteWindow(View owner, int[] colors) {
        mOwner = owner;
        mColorSet = colors;

        mOpened = false;
    }

    public void open() {
        // Does nothing if the owner or colors are missing or the window is already open, so
        // repeated calls never stack popups.
        if (mOwner == null || mColorSet == null || mOpened) return;

        mLayWindow = (RelativeLayout) View.inflate(mOwner.getContext(), R.layout.slib_lay_palette_window, null);
        mPopupWindow = new PopupWindow(mLayWindow, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Dismissals the popup makes itself also pass through close(), so the listener is
                // notified for them too.
                close();
            }
        });
        mPopupWindow.showAtLocation(mOwner, Gravity.BOTTOM, 0, 0);
        mOpened = true;

        mLayWindow.findViewById(R.id.slib_pw_sib_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

        mLayWindow.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        close();
                        return true;

                    default:
                        return false;
                }
            }
        });

        mColorBar = (SColorBar) mLayWindow.findViewById(R.id.slib_pw_scb_color_bar);
        mColorBar.setColors(mColorSet);
        // Starts with the last entry of the color set selected.
        mColorBar.setColIndex(mColorSet.length - 1);
        mColorBar.setOnColorChangedListener(new SColorBar.OnColorChangedListener() {
            @Override
            public void colorChanged(int newColor) {
                setupDestColor();
            }
        });

        final SPaletteView paletteView = (SPaletteView) mLayWindow.findViewById(R.id.slib_pw_spv_palette);
        paletteView.setOnColorChangedListener(new SPaletteView.OnColorChangedListener() {
            @Override
            public void colorChanged(int newColor) {
                mSrcColor = newColor;
                setupSrcColor(newColor);
            }
        });

        setupDestColor();
        // Takes the palette's current color as the source, so replace works before the palette is
        // touched.
        mSrcColor = paletteView.getColor();
        setupSrcColor(mSrcColor);

        // Replace the selected color bar entry with the picked palette color
        mLayWindow.findViewById(R.id.slib_pw_sib_replace).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Overwrites the selected slot of the shared array. It is handed to the bar again
                // so the bar shows the new color.
                mColorSet[mColorBar.getIndex()] = mSrcColor;
                mColorBar.setColors(mColorSet);
                setupDestColor();
            }
        });
    }

    private void setupSrcColor(int c) {
        RelativeLayout srcColorHolder = (RelativeLayout) mLayWindow.findViewById(R.id.slib_pw_lay_color_s);
        GradientDrawable d = (GradientDrawable) ContextCompat.getDrawable(srcColorHolder.getContext(), R.drawable.xml_pw_src_color_bg);
        d.setColor(c);
        srcColorHolder.setBackground(d);

        // Masking drops the alpha byte, e.g. 0xFF336699 becomes "#336699".
        String colorText = String.format("#%06X", 0xFFFFFF & c);
        ((TextView) mLayWindow.findViewById(R.id.slib_pw_tv_color_s)).setText(colorText);
    }

    private void setupDestColor() {
        RelativeLayout destColorHolder = (RelativeLayout) mLayWindow.findViewById(R.id.slib_pw_lay_color_d);
        GradientDrawable d = (GradientDrawable) ContextCompat.getDrawable(destColorHolder.getContext(), R.drawable.xml_pw_dest_color_bg);
        // Mirrors the bar's selected color. It is rerun after every bar change and every replace.
        d.setColor(mColorBar.getColor());
        destColorHolder.setBackground(d);

        String colorText = String.format("#%06X", 0xFFFFFF & mColorBar.getColor());
        ((TextView) mLayWindow.findViewById(R.id.slib_pw_tv_color_d)).setText(colorText);
    }

    public void close() {
        if (mOpened) {
            // The flag is cleared before dismiss() because dismissal calls close() again through
            // onDismiss. That nested call then does nothing, and the listener fires only once.
            mOpened = false;
            if (mPopupWindow != null) mPopupWindow.dismiss();
            // The listener is always passed 0.
            if (mOnWindowClosed != null) mOnWindowClosed.onClosed(0);
        }
    }

    public int[] getColorSet() {
        return mColorSet;
    }

    public void setOnWindowClosed(SOnWindowClosed listener) {
        mOnWindowClosed = listener;
    }
}
