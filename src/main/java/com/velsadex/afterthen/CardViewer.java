/*
 * Pages through a list of records, one fragment per record, each showing the record's background,
 * icon, day count, title, date, description and an at-top marker. A caller passes the activity and
 * records to init. init appends fragments for new positions, creates the adapter once from the
 * activity's support fragment manager, and then calls update, which pushes each record into the
 * fragment at the same index. Page selection and card clicks go to the outer EventHandler. That
 * handler is read only when an event fires, so it may be set before or after init. The adapter
 * swaps any restored fragment into mFragments so that later updates reach the fragment on screen.
 */
package com.velsadex.afterthen;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.activity.SActivityBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager that shows one PagerFragment per record. init builds the fragments for new positions, and
 * they get their records later through update.
 */
public class CardViewer extends ViewPager {
    private static final String TAG = "CardViewer";
    private static final boolean DEBUG = false;

    public interface EventHandler {
        void onClick(int position);
        void onPageChanged(int pos);
    }

    /**
     * The index is the page position. The adapter, setCurPos and update all read this list. In the
     * code shown it only grows, through add, or has an entry replaced, through set.
     */
    private List<PagerFragment> mFragments = new ArrayList<>();
    /**
     * May be null. Both the page listener and the click wrappers check it when an event fires.
     */
    private EventHandler mEventHandler;

    /**
     * Stays null until the first init call that passes its checks; update skips notifying while it
     * is null.
     */
    private PagerAdapter mAdapter;

    private static void log(String cont) {
    }

    /**
     * Of the three callbacks, only a page selection has an effect: it forwards the new position to
     * the outer handler.
     */
    private void init() {
        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                log("onPageScrolled: " + position + "," + positionOffset + "," + positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                log("onPageSelected: " + position);
                if (mEventHandler != null)
                    mEventHandler.onPageChanged(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                log("onPageScrollStateChanged: " + state);
            }
        });
    }

    public CardViewer(Context context) {
        // Passing null attrs makes both constructors go through the one that calls init, so the
        // listener is registered exactly once.
        this(context, null);
    }

    public CardViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Reads mFragments directly, so the page count follows the list's size once
     * notifyDataSetChanged is called.
     */
    private class PagerAdapter extends FragmentPagerAdapter {

        PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            log("getItem position " + position);
            // A position outside the list yields null; with three fragments, position 3 returns
            // null.
            if (position >= 0 && position < mFragments.size())
                return mFragments.get(position);
            return null;
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            // After recreation the fragment manager may return a restored fragment instead of the
            // one from getItem. Give it the record and handler, and track it from then on.
            if (item instanceof PagerFragment) {
                PagerFragment restored = (PagerFragment) item;
                PagerFragment built = mFragments.get(position);
                // Identity comparison: when the manager hands back the fragment built by init,
                // nothing is replaced.
                if (restored != built) {
                    restored.setRecord(built.mRecord);
                    restored.setEventHandler(built.mEventHandler);
                    mFragments.set(position, restored);
                    // If the restored fragment has no views yet, this call does nothing, and its
                    // onResume fills the views later.
                    restored.update();
                }
            }
            return item;
        }
    }

    /**
     * Holds one card's views, found in init(view), and fills them from mRecord in update. A record
     * can be set before the view exists, because onResume calls update again once the views are
     * there.
     */
    public static class PagerFragment extends Fragment {
        public interface EventHandler {
            void onClick(int position);
        }

        private static final String ARG_POS = "pos";

        /**
         * Null until setRecord; update does nothing while it is null.
         */
        private Record mRecord;
        /**
         * Read from the arguments in onCreateView and 0 until then; this is the value a click
         * reports.
         */
        private int mPos = 0;

        private View mViewBody;
        private ImageView mIvIcon;
        private TextView mTvDays;
        private TextView mTvTitle;
        private TextView mTvDate;
        private TextView mTvDesc;
        private ImageView mIvTop;
        private PagerFragment.EventHandler mEventHandler;

        /**
         * Stores the position in the arguments bundle, so a fragment the manager recreates can
         * still read it.
         */
        public static PagerFragment newInstance(int pos) {
            PagerFragment fragment = new PagerFragment();
            fragment.setArguments(newArguments(pos));
            return fragment;
        }

        private static Bundle newArguments(int pos) {
            log("newArguments");
            Bundle bundle = new Bundle();
            bundle.putInt(ARG_POS, pos);
            return bundle;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            log("onCreateView");
            Bundle args = getArguments();
            // Without arguments the fragment returns no view and mPos keeps its default.
            if (args != null) {
                mPos = args.getInt(ARG_POS);
                return inflater.inflate(R.layout.fragment_card_view, container, false);
            }
            return null;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            log("onViewCreated");
            init(view);
        }

        @Override
        public void onResume() {
            super.onResume();
            log("onResume");
            update();
        }

        private void init(View view) {
            mViewBody = view.findViewById(R.id.lay_body);
            mViewBody.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mEventHandler != null)
                        mEventHandler.onClick(mPos);
                }
            });
            mIvIcon = view.findViewById(R.id.iv_icon);
            mTvDays = view.findViewById(R.id.tv_days);
            mTvTitle = view.findViewById(R.id.tv_title);
            mTvDate = view.findViewById(R.id.tv_date);
            mTvDesc = view.findViewById(R.id.tv_desc);
            mIvTop = view.findViewById(R.id.iv_at_top);
        }

        /**
         * Each view is checked for null on its own. The call does nothing until both the record
         * and the views exist, which is why both onResume and CardViewer.update call it.
         */
        public void update() {
            if (mRecord != null) {
                if (mViewBody != null) {
                    int bgResId = Record.getBgDrawableRes(mRecord.bg);
                    mViewBody.setBackgroundResource(bgResId);
                }
                if (mIvIcon != null) {
                    int resId = Record.getIconDrawableRes(mRecord.icon);
                    mIvIcon.setImageResource(resId);
                }
                if (mTvDays != null) {
                    String days = mRecord.getDaysString(mTvDays.getContext());
                    mTvDays.setText(days);
                }
                if (mTvTitle != null)
                    mTvTitle.setText(mRecord.title);
                if (mTvDate != null) {
                    String date = mRecord.getDateString(true);
                    mTvDate.setText(date);
                }
                if (mTvDesc != null)
                    mTvDesc.setText(mRecord.something);
                if (mIvTop != null) {
                    // INVISIBLE keeps the marker's space in the layout, so the card keeps its
                    // layout whether or not the record is at top.
                    if (mRecord.atTop)
                        mIvTop.setVisibility(VISIBLE);
                    else
                        mIvTop.setVisibility(INVISIBLE);
                }
            }
        }

        public void setRecord(Record record) {
            mRecord = record;
        }

        public void setEventHandler(PagerFragment.EventHandler handler) {
            mEventHandler = handler;
        }
    }

    public void setCurPos(int pos) {
        // Out-of-range positions are ignored; with three pages, -1 or 3 leaves the current page as
        // it is.
        if (pos >= 0 && pos < mFragments.size())
            setCurrentItem(pos);
    }

    public void init(SActivityBase activity, List<Record> records) {
        // A null activity, or a null or empty list, returns before anything changes.
        if (activity == null || records == null || records.size() <= 0)
            return;

        // Each call builds the fragments for positions that have none yet, so a longer list adds
        // pages.
        for (int pos = mFragments.size(); pos < records.size(); pos++) {
            PagerFragment frag = PagerFragment.newInstance(pos);
            // A click reports the fragment's own position. The outer handler is
            // looked up at click time.
            frag.setEventHandler(new PagerFragment.EventHandler() {
                @Override
                public void onClick(int position) {
                    if (mEventHandler != null)
                        mEventHandler.onClick(position);
                }
            });
            mFragments.add(frag);
        }

        // Created only on the first call, so later calls keep the fragment manager of the first
        // activity passed in.
        if (mAdapter == null) {
            mAdapter = new PagerAdapter(activity.getSupportFragmentManager());
            setAdapter(mAdapter);
        }
        update(records);
    }

    /**
     * Notifies first so the pager's count matches mFragments. Records are then paired with
     * fragments by index, so the list must be non-null and no longer than mFragments.
     */
    public void update(List<Record> records) {
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();

        for (int pos = 0; pos < records.size(); pos++) {
            PagerFragment frag = mFragments.get(pos);
            if (frag != null) {
                frag.setRecord(records.get(pos));
                frag.update();
            }
        }
    }

    /**
     * Can be replaced at any time, since the wrappers and the page listener look it up when an
     * event fires.
     */
    public void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }
}
