package com.velsadex.slib.activity.tab;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A page of STabActivityBase or SGuideActivityBase. init() runs once the page's layout is
 * inflated; update() runs when the page is resumed as the visible page, when it becomes the
 * current page and whenever the host asks for it.
 */
public abstract class STabFragmentBase extends Fragment {
    private View mView;

    protected abstract int getLayoutRes();
    protected abstract void init();

    public void update() {
    }

    public void onTopBtnClick() {
    }

    public void onTopBtnLeftClick() {
    }

    /**
     * Returns true when the page consumed the back key.
     */
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(getLayoutRes(), container, false);
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getUserVisibleHint()) {
            update();
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findViewById(int id) {
        return mView == null ? null : (T) mView.findViewById(id);
    }
}
