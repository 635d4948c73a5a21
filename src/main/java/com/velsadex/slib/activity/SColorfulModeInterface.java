/*
 * Lets views and activities switch colors and images according to a numbered display mode. A
 * Helper keeps a list of ColorfulItem entries, each keyed by view id, mode, type and parent id.
 * updateColorfulMode applies every entry whose mode matches to the view found by its id. In the
 * activity form, entries with a nonzero parent id are handed to that parent view, which must
 * implement this interface and then applies them through its own updateColorfulMode.
 */
package com.velsadex.slib.activity;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.widget.SImageSwitcher;

import java.util.ArrayList;
import java.util.List;

public interface SColorfulModeInterface {
    void updateColorfulMode(int index);
    void addColorfulItem(int id, int mode, ColorfulType type, int value);

    enum ColorfulType { BG_COLOR, BG_IMAGE, TEXT_COLOR, IMAGE, IMAGE_SIDE_A, IMAGE_SIDE_B }
    class ColorfulItem {
        /**
         * ParentId 0 means the item is applied directly. Any other value is the view id of the
         * SColorfulModeInterface that should apply it.
         */
        int Id, Mode, Value, ParentId = 0;
        ColorfulType Type;
    }

    class Helper {
        private static final String TAG = "SColorfulModeInterface";
        static final boolean DEBUG = false;
        private static void log(String cont) {
            if (DEBUG) Log.i(TAG, cont);
        }

        private ArrayList<ColorfulItem> mColorfulItemList = new ArrayList<>();

        public Helper() {
            mColorfulItemList.clear();
        }

        public void addColorfulItem(int id, int mode, ColorfulType type, int value) {
            addColorfulItem(id, mode, type, value, 0);
        }

        /**
         * Works as an upsert: an entry with the same id, mode, type and parent only has its value
         * replaced, so repeated adds never create duplicates.
         */
        void addColorfulItem(int id, int mode, ColorfulType type, int value, int parent) {
            int idx = findColorfulItem(id, mode, type, parent);
            if (idx < 0) {
                ColorfulItem item = new ColorfulItem();
                item.Id = id;
                item.Mode = mode;
                item.Type = type;
                item.Value = value;
                item.ParentId = parent;
                mColorfulItemList.add(item);
            } else {
                ColorfulItem item = mColorfulItemList.get(idx);
                item.Value = value;
                item.ParentId = parent;
            }
        }

        public void removeColorfulItem(int id, int mode, ColorfulType type, int parent) {
            int idx = findColorfulItem(id, mode, type, parent);
            if (idx >= 0) {
                mColorfulItemList.remove(idx);
            }
        }

        /**
         * A linear search that returns the first matching index, or -1 when nothing matches.
         */
        private int findColorfulItem(int id, int mode, ColorfulType type, int parent) {
            for (int i = 0; i < mColorfulItemList.size(); i++) {
                ColorfulItem item = mColorfulItemList.get(i);
                if (item.Id == id && item.Mode == mode
                        && item.Type == type && item.ParentId == parent) return i;
            }
            return -1;
        }

        public void updateColorfulMode(View vg, int mode) {
            for (int i = 0; i < mColorfulItemList.size(); i++) {
                ColorfulItem item = mColorfulItemList.get(i);
                // Ids are looked up under vg, so views outside it are not changed.
                if (item.Mode == mode) updateColorfulModeItem(vg, mode, item.Id, item.Type, item.Value);
            }
        }

        void updateColorfulMode(SActivityBase activity, int mode) {
            log("main updateColorfulMode " + mColorfulItemList.size());
            List<SColorfulModeInterface> list = new ArrayList<>();
            for (int i = 0; i < mColorfulItemList.size(); i++) {
                ColorfulItem item = mColorfulItemList.get(i);
                if (item.Mode == mode) {
                    if (item.ParentId != 0) {
                        // The view with this id must implement SColorfulModeInterface. If no view
                        // has that id, the item is skipped.
                        SColorfulModeInterface cmi = activity.findViewById(item.ParentId);
                        if (cmi != null) {
                            // Each parent is collected once, so its updateColorfulMode runs once
                            // per call even when it receives several items.
                            if (list.indexOf(cmi) < 0) {
                                list.add(cmi);
                            }
                            cmi.addColorfulItem(item.Id, mode, item.Type, item.Value);
                        }
                    } else {
                        updateColorfulModeItem(activity, mode, item.Id, item.Type, item.Value);
                    }
                }
            }
            // Runs after the loop so that every parent holds all its items for this mode before it
            // applies them.
            for (SColorfulModeInterface cmi : list) {
                if (cmi != null) cmi.updateColorfulMode(mode);
            }
        }

        private void updateColorfulModeItem(Object obj, int mode, int id, ColorfulType type, int value) {
            View v = null;
            if (obj instanceof View) {
                v = ((View)obj).findViewById(id);
            } else if (obj instanceof SActivityBase) {
                v = ((SActivityBase)obj).findViewById(id);
            }
            // An id with no matching view is skipped silently.
            if (v == null) return;
            switch (type) {
                case BG_COLOR: v.setBackgroundColor(value); break;
                case BG_IMAGE: v.setBackgroundResource(value); break;
                // On a ViewGroup the color goes through setVgTextColor to every TextView nested at
                // any depth.
                case TEXT_COLOR:
                    if (v instanceof TextView) {
                        ((TextView)v).setTextColor(value);
                    } else if (v instanceof ViewGroup) {
                        setVgTextColor((ViewGroup)v, value);
                    }
                    break;
                // IMAGE needs an ImageView, and the two side types need an SImageSwitcher; any
                // other view type makes the cast throw ClassCastException.
                case IMAGE: ((ImageView)v).setImageResource(value); break;
                case IMAGE_SIDE_A: ((SImageSwitcher)v).setSrcSideA(value); break;
                case IMAGE_SIDE_B: ((SImageSwitcher)v).setSrcSideB(value); break;
            }
        }

        private void setVgTextColor(ViewGroup vg, int color) {
            if (vg == null) return;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View v = vg.getChildAt(i);
                if (v instanceof TextView) {
                    ((TextView)v).setTextColor(color);
                } else if (v instanceof ViewGroup) {
                    setVgTextColor((ViewGroup)v, color);
                }
            }
        }
    }
}
