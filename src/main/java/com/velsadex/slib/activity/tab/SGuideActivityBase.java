/*
 * Runs a multi-page guide screen: a ViewPager whose pages are fragments supplied by the subclass,
 * with an optional header, footer and skip/next buttons. onCreate asks the subclass for the page
 * count through onFrameworkCreate and sizes the fragment array, then init wires up the pager, its
 * listener and the buttons. Page requests that arrive before init completes are held in
 * mToSelectPageIndex and applied at its end. Logical page indexes are mirrored whenever they cross
 * to or from pager positions in right-to-left layouts. Skipping or finishing stores the page count
 * through SConfigsBase, which the static check compares against to decide whether to launch the
 * guide again.
 */
package com.velsadex.slib.activity.tab;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.STextButton;

public abstract class SGuideActivityBase extends SActivityBase {
    private static final String TAG = "SGuideActivityBase";
    private static final boolean DEBUG = false;
    private static void log(String cont) {
        if (DEBUG) Log.d(TAG, cont);
    }

    /**
     * Intent extra key written by showPage and read by parseIntentExtra.
     */
    private static final String EXTRA_PAGE_NUM = "EXTRA_PAGE_NUM";

    protected static final float DEF_BUTTON_AREA_HEIGHT_DP = 145f;
    protected static final int TAB_PAGE_MAX = 6;
    protected static final int TAB_PAGE_MIN = 2;

    /**
     * Zero keeps the layout's own background.
     */
    protected int backgroundRes = 0; //window background
    protected boolean showHeader = true; //if show header lay
    protected boolean showDefButton = true; //if show default button at footer lay
    /**
     * The footer is shown, at this height, only when the value is above zero.
     */
    protected float footerHeightDp = 0;

    private EventHandler mEventHandler;
    private STabFragmentBase[] mTabFragments;

    /**
     * Runs after the base onCreate but before the layout is inflated; it must return the page
     * count, which sizes mTabFragments, and it is where a subclass sets the layout flags above,
     * since init reads them afterwards.
     */
    protected abstract int onFrameworkCreate(Bundle savedInstanceState);
    /**
     * Called by the adapter with the logical index, already mirrored for right-to-left layouts.
     */
    protected abstract STabFragmentBase getSTabPage(int index);

    private ViewPager mViewPager;
    private FragmentManager mFragmentManager;

    private int mCurPageIndex = 0;
    /**
     * Page index waiting for init to finish; -1 means no request is pending.
     */
    private int mToSelectPageIndex = -1;
    private boolean mIsRtl;
    /**
     * Keeps the pager listener and selectPage inert while init is still wiring the views.
     */
    private boolean mUpdateFinished = false;
    /**
     * Set by selectPage so a programmatic jump does not drive scrollPage; cleared when a page
     * settles or by scrollToPage.
     */
    private boolean mDoNotScroll = false;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        // Both are assigned before super.onCreate so they are already in place when the base
        // class's creation runs.
        fullscreen = true;
        passwordProtectLayResId = R.id.slib_atg_lay_password_protect;
        super.onCreate(savedInstanceState);
        log("onCreate");

        int count = onFrameworkCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_tab_guide);
        View viewActivity = findViewById(R.id.slib_activity_tab_guide);
        if (backgroundRes != 0) {
            viewActivity.setBackgroundResource(backgroundRes);
        }

        // Every slot starts null; the adapter fills slots as pages are created or restored.
        mTabFragments = new STabFragmentBase[count];
        mFragmentManager = getSupportFragmentManager();
        mCurPageIndex = 0;

        mIsRtl = SScreen.isRTL();

        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a page number carried by the launching intent is selected again
        // each time the activity returns to the foreground.
        parseIntentExtra();
    }

    protected void parseIntentExtra(){
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if(bundle!=null){
            // If extras exist without this key, page 0 is selected; out-of-range numbers are
            // dropped by selectPage.
            selectPage(bundle.getInt(EXTRA_PAGE_NUM, 0));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go only to the page on screen, and only once its fragment exists.
        if (mTabFragments[mCurPageIndex]!=null) {
            mTabFragments[mCurPageIndex].onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (disableBackKey) {
                    return true;
                }
                boolean passBackToActivity;
                if (mTabFragments[mCurPageIndex]!=null) {
                    // A page whose onBackPressed returns true has consumed the key, so the
                    // activity stays open.
                    passBackToActivity = !mTabFragments[mCurPageIndex].onBackPressed();
                } else {
                    passBackToActivity = true;
                }
                if (passBackToActivity) {
                    return super.onKeyDown(keyCode, event);
                }
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    private void init() {
        log("init");

        mUpdateFinished = false;

        // Holds page 0, set by onCreate, as the pending page that the last step of init applies.
        mToSelectPageIndex = mCurPageIndex;

        View layHeader = findViewById(R.id.slib_atg_lay_header);
        if (showHeader) {
            layHeader.setVisibility(View.VISIBLE);
        } else {
            layHeader.setVisibility(View.GONE);
        }

        View layFooter = findViewById(R.id.slib_atg_lay_footer);
        if (footerHeightDp > 0) {
            layFooter.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams layFooterLP = layFooter.getLayoutParams();
            // dp2Px converts the configured height to pixels for the current screen.
            layFooterLP.height = SScreen.dp2Px(footerHeightDp);
            layFooter.setLayoutParams(layFooterLP);
        } else {
            layFooter.setVisibility(View.GONE);
        }

        mViewPager = (ViewPager)findViewById(R.id.slib_atg_vp_cont);
        mViewPager.setOverScrollMode(View.OVER_SCROLL_NEVER);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                log("onPageScrolled: "+position+","+positionOffset+","+positionOffsetPixels);
                if (!mUpdateFinished) {
                    return;
                }
                if (mIsRtl) {
                    // In right-to-left layouts pager positions run backwards; with 4 pages,
                    // position 0 is logical page 3.
                    position = mTabFragments.length - 1 - position;
                }
                // A nonzero offset means the pager is between position and the next page; zero
                // means it rests on a page.
                if (positionOffset!=0) {
                    if (!mDoNotScroll) {
                        scrollPage(position, positionOffset);
                    }
                } else {
                    onScrolledAtPage(position);
                }
            }

            @Override
            public void onPageSelected(int position) {
                log("onPageSelected: "+position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                log("onPageScrollStateChanged: "+state);
                if (!mUpdateFinished) {
                    return;
                }
                if (state==ViewPager.SCROLL_STATE_IDLE) {
                    // When scrolling stops, the stored offset is reset so the next swipe starts
                    // comparing from 0.
                    scrollPageReset();
                }
            }
        });
        mViewPager.setAdapter(new TabPagerAdapter(mFragmentManager));

        // set up default buttons
        STextButton btSkip = (STextButton)findViewById(R.id.slib_atg_stb_skip);
        STextButton btNext = (STextButton)findViewById(R.id.slib_atg_stb_button);
        if (showDefButton) {
            btSkip.setVisibility(View.VISIBLE);
            btNext.setVisibility(View.VISIBLE);
        } else {
            btSkip.setVisibility(View.GONE);
            btNext.setVisibility(View.GONE);
        }
        btSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skip();
            }
        });
        btNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextStep();
            }
        });

        // From here on, pager callbacks and selectPage act immediately.
        mUpdateFinished = true;

        scrollPageReset();

        selectPage(mToSelectPageIndex);
    }

    public void setTitle(STabFragmentBase tab, String title) {
        // Only the page on screen may change the title; before the array exists, any caller is
        // accepted.
        if ((mTabFragments==null)||(tab==mTabFragments[mCurPageIndex])) {
            TextView textView = (TextView)findViewById(R.id.slib_atg_tv_title);
            if (textView!=null) {
                textView.setText(title);
            }
        }
    }

    public void setSubTitle(STabFragmentBase tab, String subTitile) {
        if ((mTabFragments==null)||(tab==mTabFragments[mCurPageIndex])) {
            TextView textView = (TextView)findViewById(R.id.slib_atg_tv_sub_title);
            if (textView!=null) {
                textView.setText(subTitile);
            }
        }
    }

    public void skip() {
        // Stores the page count as the guide step, so check no longer relaunches the guide for any
        // setMax up to that count; unlike the last-page path of nextStep, onStepOver is not
        // called.
        SConfigsBase.setGuideStepId(mTabFragments.length);
        finish();
    }

    public void nextStep() {
        // The index moves ahead before the pager settles; onScrolledAtPage sets it again once the
        // page is shown.
        if (mCurPageIndex<mTabFragments.length-1) {
            mCurPageIndex++;
            selectPage(mCurPageIndex);
        } else if (mCurPageIndex==mTabFragments.length-1) {
            if (mEventHandler!=null) {
                mEventHandler.onStepOver();
            }
            SConfigsBase.setGuideStepId(mTabFragments.length);
            finish();
        }
    }

    public void previousStep() {
        if (mCurPageIndex>0) {
            mCurPageIndex--;
            selectPage(mCurPageIndex);
        }
    }

    /**
     * Unlike selectPage, this leaves mDoNotScroll false so scrollPage runs during the move, and it
     * does not wait for init.
     */
    public void scrollToPage(int index) {
        if ((mTabFragments!=null)&&(index<mTabFragments.length)) {
            mDoNotScroll = false;
            int posIndex = index;
            if (mIsRtl) {
                posIndex = mTabFragments.length - 1 - posIndex;
            }
            mViewPager.setCurrentItem(posIndex);
        }
    }

    public void selectPage(int index) {
        if ((mTabFragments!=null)&&(index>=0)&&(index<mTabFragments.length)) {
            log("selectPage out " + index);
            // During init the index is only stored; init selects it at its end.
            if (!mUpdateFinished) {
                mToSelectPageIndex = index;
                return;
            }
            mToSelectPageIndex = -1;
            log("selectPage in " + index);

            // Suppresses scrollPage for this jump until onScrolledAtPage clears the flag.
            mDoNotScroll = true;
            int posIndex = index;
            if (mIsRtl) {
                posIndex = mTabFragments.length - 1 - posIndex;
            }
            mViewPager.setCurrentItem(posIndex);
        }
    }

    public void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    /**
     * Launches the guide only while the stored step is below setMax; after a 4-page guide has been
     * finished, setMax 4 does nothing while setMax 5 opens it again.
     */
    public static void check(SActivityBase activity, Class<?> cls, int setMax) {
        if ((SConfigsBase.getGuideStepId() < setMax)&&(activity!=null)) {
            Intent i = new Intent(activity, cls);
            activity.startActivityForResult(i, REQUEST_CODE_GUIDE_CHECK);
            activity.overridePendingTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_stay_put);
        }
    }

    /**
     * Opens the guide at a chosen page whatever the stored step is; parseIntentExtra selects that
     * page on resume.
     */
    public static void showPage(SActivityBase activity, Class<?> cls, int pageNum){
        if(activity!=null){
            Intent i = new Intent(activity, cls);
            i.putExtra(EXTRA_PAGE_NUM, pageNum);
            activity.startActivityForResult(i, REQUEST_CODE_GUIDE_CHECK);
            activity.overridePendingTransition(R.anim.anim_activity_fade_in, R.anim.anim_activity_stay_put);
        }
    }

    private class TabPagerAdapter extends FragmentPagerAdapter {

        TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            log("getItem position "+position);
            // Positions outside the page range yield no fragment.
            if ((position<0)||(position>=mTabFragments.length)) {
                return null;
            }
            log("getItem pos "+position);
            if (mIsRtl) {
                position = mTabFragments.length - 1 - position;
            }
            log("getItem pos "+position);
            // Each new page is stored under its logical index so the back key, results, titles and
            // updates reach it.
            mTabFragments[position] = getSTabPage(position);
            return mTabFragments[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The FragmentManager may return a fragment it already holds, such as after
            // recreation, without calling getItem, so the slot is filled here as well.
            Object item = super.instantiateItem(container, position);
            int index = mIsRtl ? mTabFragments.length - 1 - position : position;
            if (item instanceof STabFragmentBase) {
                mTabFragments[index] = (STabFragmentBase)item;
            }
            return item;
        }

        @Override
        public int getCount() {
            log("getCount");
            return mTabFragments.length;
        }
    }

    public interface EventHandler {
        void onStepOver();
    }

    /**
     * Offsets under this value, or over 0.9, count as being next to a page boundary when
     * scrollPage detects a wrap.
     */
    private static final float OFFSET_BOUND_CHECK_POINT = 0.1f;
    private static final float OFFSET_SWITCH_CHECK_POINT = 0.5f;

    private static final float SCROLL_BASE_ALPHA = 0.5f;
    /**
     * Offset from the previous onPageScrolled call, compared against the current one to tell
     * direction.
     */
    private float mPrevOffset = 0f;

    private void onScrolledAtPage(int position) {
        if ((mTabFragments!=null)&&(position<mTabFragments.length)) {
            mDoNotScroll = false;
            // The pager has settled, so the shown page becomes current, the button label follows
            // it and the page is refreshed.
            mCurPageIndex = position;
            TextView btNext = (TextView)findViewById(R.id.slib_atg_stb_button);
            // The last page shows the start-now label; every other page shows next-step.
            btNext.setText(position==mTabFragments.length-1 ? getString(R.string.slib_start_now) : getString(R.string.slib_next_step));
            if (mTabFragments[mCurPageIndex]!=null) {
                mTabFragments[mCurPageIndex].update();
            }
        }
    }

    public int getCurPageIndex() {
        return mCurPageIndex;
    }

    private void scrollPage(int indexLeft, float offset) {
        // offset moving back, or wrapping from near 0 to near 1
        if ((offset<mPrevOffset)
                ||((offset>0.9f)&&(mPrevOffset<OFFSET_BOUND_CHECK_POINT))) {
            scrollPageAlpha(indexLeft, offset);
        } else if ((offset>mPrevOffset)
                    ||((offset<OFFSET_BOUND_CHECK_POINT)&&(mPrevOffset>0.9f))){
            scrollPageAlpha(indexLeft, offset);
        }

        // Kept for comparison with the next offset reported during the same swipe.
        mPrevOffset = offset;
    }

    private void scrollPageAlpha(int indexLeft, float offset) {
    }

    private void scrollPageReset() {
        mPrevOffset = 0f;

    }

    /**
     * Lets subclasses refresh the page on screen; does nothing until its fragment exists.
     */
    protected void updateCurrentPage() {
        if (mTabFragments[mCurPageIndex]!=null) {
            mTabFragments[mCurPageIndex].update();
        }
    }
}
