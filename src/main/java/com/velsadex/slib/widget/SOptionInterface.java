/*
 * An option view flips between side A and side B, side B marking the chosen option. Helper holds
 * the side flag and listener for a view that must itself implement SOptionInterface, since select
 * casts the view. Select flips the view, updates an SOptionsContainerInterface parent, then
 * notifies the listener.
 */
package com.velsadex.slib.widget;

import android.view.View;
import android.view.ViewParent;

interface SOptionInterface {
    boolean isOnSideA();
    void setToSideA();
    void setToSideB();
    void select();
    void onClick();

    class Helper implements SOptionInterface {
        private static final boolean DEBUG = false;
        private static final String TAG = "SOptionInterface";

        private View mOptionView;
        private boolean mOnSideA;
        private SOnOptionSelected mOnOptionSelected;

        Helper(View optionView) {
            mOptionView = optionView;
        }

        @Override
        public boolean isOnSideA() {
            return mOnSideA;
        }

        @Override
        public void setToSideA() {
            mOnSideA = true;
        }

        @Override
        public void setToSideB() {
            mOnSideA = false;
        }

        public void setOnOptionSelected(SOnOptionSelected onOptionSelected) {
            mOnOptionSelected = onOptionSelected;
        }

        @Override
        public void select() {
            // Only an option on side A reacts, so selecting the already chosen option again does
            // nothing.
            if (mOnSideA) {
                ((SOptionInterface) mOptionView).setToSideB();

                ViewParent p = mOptionView.getParent();
                // The parent returns its previous option to side A before recording this view as
                // current; in the reverse order it would reset this view instead.
                if ((p != null) && (p instanceof SOptionsContainerInterface)) {
                    ((SOptionsContainerInterface) p).setCurOptionSideA();
                    ((SOptionsContainerInterface) p).onOptionClicked(mOptionView);
                }

                if (mOnOptionSelected != null) {
                    mOnOptionSelected.onOptionSelected(mOptionView);
                }
            }
        }

        @Override
        public void onClick() {
            // Clicks are reported on either side, unlike select.
            if (mOnOptionSelected != null)
                mOnOptionSelected.onOptionClicked(mOptionView);
        }
    }
}
