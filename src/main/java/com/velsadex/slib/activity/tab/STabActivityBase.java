/*
 * Hosts a set of pages in a ViewPager under a header of text tabs and two image buttons.
 * onFrameworkCreate supplies the page descriptions before the base onCreate runs, and their count
 * sizes every array here. The adapter records each page it instantiates in mTabFragments.
 * mCurPageIndex is set by showPageHeader on start and on every page change. It picks which page
 * gets top-button clicks, activity results and update calls, each skipped while that slot is still
 * null.
 */
package com.velsadex.slib.activity.tab;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.platform.SRedDotManager;

/**
 * Base of a tabbed main screen. Subclasses describe the pages in onFrameworkCreate and build each
 * page in getSTabPage. The header shows a tab per page between the current page's two top
 * buttons, whose clicks go to the current page; activity results go to the current page too.
 */
public abstract class STabActivityBase extends SActivityBase {
    private static final String TAG = "STabActivityBase";
    /**
     * Constant false, so log() never writes anything.
     */
    private static final boolean DEBUG = false;
    private static void log(String cont) {
        if (DEBUG) Log.d(TAG, cont);
    }

    /**
     * Offsets in dp of the FAQ red dot from its anchor button, handed to rdm.register.
     */
    private static final float RED_DOT_DX_DP = 36f;
    private static final float RED_DOT_DY_DP = 12f;
    /**
     * Alpha of every tab but the current one; the current tab gets 1.
     */
    private static final float TAB_ALPHA_UNSELECTED = 0.5f;

    /**
     * The look of the tab bar; this base has one, text tabs in the header.
     */
    protected int tabStyle = 0;
    /**
     * The top button (0 left, 1 right) that carries the FAQ red dot; -1 for none.
     */
    protected int faqRedDotButtonIndex = -1;

    /**
     * Called once, first thing in onCreate. The returned array's length is the page count and must
     * match the positions getSTabPage can build.
     */
    protected abstract STabPageInfo[] onFrameworkCreate(Bundle savedInstanceState);
    /**
     * Reached through the adapter's getItem, only for a position the fragment manager has no page
     * for.
     */
    protected abstract STabFragmentBase getSTabPage(int position);

    private STabPageInfo[] mPageInfos;
    private STabFragmentBase[] mTabFragments;
    private TextView[] mTabViews;
    private ViewPager mViewPager;
    /**
     * Always a valid index into the page arrays, since it is only set from a page position.
     */
    private int mCurPageIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, which reads autoQueryStatInterval, and before
        // setContentView, which reads isMainActivity.
        mPageInfos = onFrameworkCreate(savedInstanceState);
        // Set before super.onCreate, like mPageInfos, so the base class sees this layout's id from
        // its first step.
        passwordProtectLayResId = R.id.slib_atb_lay_password_protect;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_tab);

        // Starts with every slot null; instantiateItem fills a slot as the pager creates or
        // restores that page.
        mTabFragments = new STabFragmentBase[mPageInfos.length];
        mTabViews = new TextView[mPageInfos.length];
        LinearLayout layTabs = findViewById(R.id.slib_atb_lay_tabs);
        for (int i = 0; i < mPageInfos.length; i++) {
            // Copied into a final local so each tab's listener keeps its own position.
            final int index = i;
            STabPageInfo info = mPageInfos[i];
            // The title is resolved here and stored back into the page info, so later readers of
            // info.title get the text.
            info.title = getString(info.tabNameResId);
            TextView tab = new TextView(this);
            tab.setText(info.title);
            tab.setTextSize(17);
            tab.setGravity(Gravity.CENTER);
            tab.setTextColor(ContextCompat.getColor(this, info.titleColorResId));
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selecting a page fires onPageSelected only when the page actually changes,
                    // so clicking the current tab does nothing more.
                    mViewPager.setCurrentItem(index);
                }
            });
            // Width 0 with weight 1 gives every tab an equal share of the row; for example, three
            // tabs each get a third.
            layTabs.addView(tab, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1f));
            mTabViews[i] = tab;
        }

        findViewById(R.id.slib_atb_iv_top_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is dropped while the current page has not been instantiated.
                if (mTabFragments[mCurPageIndex] != null) {
                    mTabFragments[mCurPageIndex].onTopBtnLeftClick();
                }
            }
        });
        findViewById(R.id.slib_atb_iv_top_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTabFragments[mCurPageIndex] != null) {
                    mTabFragments[mCurPageIndex].onTopBtnClick();
                }
            }
        });
        // Any value other than 0 or 1, including the default -1, registers no red dot. A subclass
        // can set the field in onFrameworkCreate, which runs before this check.
        if (faqRedDotButtonIndex == 0 || faqRedDotButtonIndex == 1) {
            rdm.register(SRedDotManager.RED_DOT_CODE_FAQ_MENU, R.id.slib_atb_v_red_dot,
                    faqRedDotButtonIndex == 0 ? R.id.slib_atb_iv_top_left : R.id.slib_atb_iv_top_right,
                    RED_DOT_DX_DP, RED_DOT_DY_DP);
        }

        mViewPager = findViewById(R.id.slib_atb_vp_cont);
        // Pages are built through the support fragment manager, so after a restore the manager may
        // hand back existing fragments instead of calling getItem.
        mViewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()));
        // A page change refreshes the header and then updates the new page, in that order, so
        // updateCurrentPage already reads the new mCurPageIndex.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                log("onPageSelected " + position);
                showPageHeader(position);
                updateCurrentPage();
            }
        });
        // The pager fires no selection event for its first page, so the header for page 0 is set
        // by hand.
        showPageHeader(0);
    }

    private void showPageHeader(int index) {
        // Updated before the header so clicks that land later already reach this page.
        mCurPageIndex = index;
        for (int i = 0; i < mTabViews.length; i++) {
            mTabViews[i].setAlpha(i == index ? 1f : TAB_ALPHA_UNSELECTED);
        }
        setTopButton(R.id.slib_atb_iv_top_left, mPageInfos[index].pageTopBtnLeftResId);
        setTopButton(R.id.slib_atb_iv_top_right, mPageInfos[index].pageTopBtnResId);
    }

    private void setTopButton(int viewId, int imageResId) {
        ImageView button = findViewById(viewId);
        // An image id of 0 hides the button with INVISIBLE, which keeps its space, so the tab row
        // does not shift between pages.
        button.setVisibility(imageResId != 0 ? View.VISIBLE : View.INVISIBLE);
        if (imageResId != 0) {
            button.setImageResource(imageResId);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume the page usually has no view yet and is skipped; the fragment's own
        // onResume then calls update.
        updateCurrentPage();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go to the current page, whichever page started the request.
        if (mTabFragments[mCurPageIndex] != null) {
            mTabFragments[mCurPageIndex].onActivityResult(requestCode, resultCode, data);
        }
    }

    public void setBgColor(int color) {
        // Colours the root view of slib_activity_tab.
        findViewById(R.id.slib_activity_tab).setBackgroundColor(color);
    }

    protected void updateCurrentPage() {
        // Does nothing while the current page has not been created or has no view yet.
        if (mTabFragments[mCurPageIndex] != null && mTabFragments[mCurPageIndex].getView() != null) {
            mTabFragments[mCurPageIndex].update();
        }
    }

    private class TabPagerAdapter extends FragmentPagerAdapter {
        TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return getSTabPage(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Kept here rather than in getItem, which a restored page skips.
            mTabFragments[position] = (STabFragmentBase) super.instantiateItem(container, position);
            return mTabFragments[position];
        }

        @Override
        public int getCount() {
            // Equals the number of page infos, since the array was sized from them.
            return mTabFragments.length;
        }
    }
}
