/*
 * Tracks which child of a container is the current option, so that only one child sits on side B.
 * After construction, each selection needs setCurOptionSideA and then onOptionClicked: the first
 * call returns the previous option to side A, and the second records the new one. Only
 * SImageOption and STextOption views are ever flipped; other children are left alone.
 */
package com.velsadex.slib.widget;

import android.view.View;
import android.view.ViewGroup;

public interface SOptionsContainerInterface {
    void setCurOptionSideA();
    void onOptionClicked(View option);

    public class OptionsContainerHelper {
        private static final boolean DEBUG = false;
        private static final String TAG = "OptionsContainerHelper";

        private ViewGroup mContainer;
        private View mCurOption;

        public OptionsContainerHelper(ViewGroup container, View defOption) {
            mContainer = container;
            mCurOption = defOption;
            // With a null container no child is touched, but defOption is still recorded as
            // current.
            if (mContainer != null) {
                for (int i = 0; i < mContainer.getChildCount(); i++) {
                    View v = mContainer.getChildAt(i);
                    if (v instanceof SImageOption) {
                        if (v == defOption)
                            ((SImageOption) v).setToSideB();
                        else
                            ((SImageOption) v).setToSideA();
                    }
                    else if (v instanceof STextOption) {
                        if (v == defOption)
                            ((STextOption) v).setToSideB();
                        else
                            ((STextOption) v).setToSideA();
                    }
                }
            }
        }

        public void setCurOptionSideA() {
            if (mCurOption != null) {
                if (mCurOption instanceof SImageOption)
                    ((SImageOption) mCurOption).setToSideA();
                else if (mCurOption instanceof STextOption)
                    ((STextOption) mCurOption).setToSideA();
            }
        }

        /**
         * This only records the option; the caller has already flipped the new option to side B.
         */
        public void onOptionClicked(View o) {
            mCurOption = o;
        }

    }
}
