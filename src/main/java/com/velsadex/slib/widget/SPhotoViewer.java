/*
 * A ViewPager that shows one page per string in a URL list, each page being a PagerFragment that
 * inflates its layout and, once it becomes the visible page, fills it with either the image in an
 * SPhotoView or a placeholder icon and text. The placeholder covers two cases: the storage
 * permission is missing, or the local file for the URL is missing. A click on a page's image goes
 * from the fragment's handler to whatever EventHandler the viewer holds at that moment. Touch
 * events go first to the current page's SPhotoView and only then to the pager's own onTouchEvent.
 * init(host, urlList) has to run before any page exists.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.utils.SFileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SPhotoViewer extends ViewPager {
    private static final String TAG = "SPhotoViewer";
    private static final boolean DEBUG = false;

    private int mCurPosition;
    private EventHandler mEventHandler;

    public SPhotoViewer(Context context) {
        this(context, null);
    }

    public SPhotoViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Registers the listener that records the scrolled position in mCurPosition; the log calls in
     * it do nothing because log has an empty body.
     */
    private void init() {
        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                log("onPageScrolled: " + position + "," + positionOffset + "," + positionOffsetPixels);

                // onPageScrolled reports the leftmost visible page, so while dragging from page 3
                // back toward page 2 this already holds 2.
                mCurPosition = position;
            }

            @Override
            public void onPageSelected(int position) {
                log("onPageSelected: " + position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                log("onPageScrollStateChanged: " + state);
            }
        });
    }

    /**
     * Builds one fragment per URL, with the list index as the page position. The offscreen limit
     * keeps up to five pages on each side of the current one. With a null host or a null or empty
     * list, no adapter is set and the pager stays empty, although the limit is still applied.
     */
    public void init(SActivityBase host, List<String> urlList) {
        setOffscreenPageLimit(5);
        if (host != null && urlList != null && urlList.size() > 0) {
            List<PagerFragment> fragmentList = new ArrayList<>();
            for (int i = 0; i < urlList.size(); i++) {
                PagerFragment fragment = PagerFragment.newInstance(i, urlList.get(i));
                fragment.setHost(host);
                // The forwarder reads mEventHandler at click time, so setEventHandler works
                // whether it is called before or after init.
                fragment.setEventHandler(new PagerFragment.EventHandler() {
                    @Override
                    public void onClick(int pos, String url) {
                        if (mEventHandler != null) {
                            mEventHandler.onClick(pos, url);
                        }
                    }
                });
                fragmentList.add(fragment);
            }
            // The fragments are added through the host's support fragment manager, which ties
            // their lifecycle to that activity.
            PagerAdapter adapter = new PagerAdapter(host.getSupportFragmentManager(), fragmentList);
            setAdapter(adapter);
        }
    }

    public void setCurPos(int pos) {
        setCurrentItem(pos);
    }

    public void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    /**
     * Goes through the adapter's overridden instantiateItem, which returns the fragment already
     * held for the current position, so restored fragments also get their host and handler copied.
     */
    private Fragment getCurFragment() {
        int pos = getCurrentItem();

        PagerAdapter adapter = (PagerAdapter)getAdapter();
        if (adapter == null) {
            return null;
        }

        return (Fragment) adapter.instantiateItem(SPhotoViewer.this, pos);
    }

    /**
     * When a page fragment exists, super.dispatchTouchEvent is not called. The event reaches the
     * page's SPhotoView first, and the pager's onTouchEvent (swiping) runs only when that view
     * returns false. Before an adapter is set, normal dispatch applies.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The cast holds because the adapter is only ever built from PagerFragment instances.
        PagerFragment fragment = (PagerFragment) getCurFragment();
        boolean result;
        if (fragment != null) {
            log("fragment.dispatchTouchEvent");
            result = fragment.dispatchTouchEvent(ev) || onTouchEvent(ev);
        } else {
            log("dispatchTouchEvent");
            result = super.dispatchTouchEvent(ev);
        }
        return result;
    }

    private static void log (String msg) {
    }

    /**
     * Keeps position, URL and layout ID in its arguments, so they survive recreation by the
     * fragment manager. Host and handler are plain fields and must be supplied through the setters
     * or copied over by the adapter.
     */
    public static class PagerFragment extends Fragment {
        private static final String ARG_XML_RES = "xml_resource";
        private static final String ARG_POS = "pos";
        private static final String ARG_URL = "url";

        private int mPos = 0;
        private String mUrl = "";

        private SActivityBase mHost;
        private EventHandler mEventHandler;

        /**
         * Picks one of four outcomes. With an empty URL or no view yet, it does nothing. Without
         * storage permission, it shows the permission placeholder. With permission, it shows the
         * image if the mapped local file exists and the "lost" placeholder if it does not. mHost
         * must already be set.
         */
        private Runnable mUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                if (mUrl == null || mUrl.isEmpty()) {
                    return;
                }

                View v = getView();
                if (v == null) {
                    return;
                }

                SPhotoView spv = (SPhotoView) v.findViewById(R.id.slib_fgm_pvr_spv_image);
                ImageView ivPicInfoIcon = v.findViewById(R.id.slib_fgm_pvr_iv_pic_info);
                TextView tvPicInfoText = v.findViewById(R.id.slib_fgm_pvr_tv_pic_info);

                if (mHost.hasStoragePermission()) {
                    // The path is used only for the existence check; the SPhotoView is given the
                    // URL itself.
                    String filePath = SFileManager.getImageFilePath(PagerFragment.this.getContext(), mUrl);
                    File file = new File(filePath);
                    if (file.exists()) {
                        spv.setVisibility(View.VISIBLE);
                        ivPicInfoIcon.setVisibility(View.INVISIBLE);
                        tvPicInfoText.setVisibility(View.INVISIBLE);
                        spv.setImage(mUrl);
                    } else {
                        spv.setVisibility(View.INVISIBLE);
                        ivPicInfoIcon.setVisibility(View.VISIBLE);
                        tvPicInfoText.setVisibility(View.VISIBLE);

                        int picLostBgColor = ContextCompat.getColor(ivPicInfoIcon.getContext(), R.color.colorPicLostBg);
                        ivPicInfoIcon.setBackgroundColor(picLostBgColor);
                        ivPicInfoIcon.setImageResource(R.drawable.img_pic_lost);

                        String picLostText = tvPicInfoText.getContext().getString(R.string.slib_pic_lost);
                        int tvColor = ContextCompat.getColor(tvPicInfoText.getContext(), R.color.colorPicLostText);
                        tvPicInfoText.setTextColor(tvColor);
                        tvPicInfoText.setText(picLostText);
                    }
                } else {
                    spv.setVisibility(View.INVISIBLE);
                    ivPicInfoIcon.setVisibility(View.VISIBLE);
                    tvPicInfoText.setVisibility(View.VISIBLE);

                    int permissionBgColor = ContextCompat.getColor(ivPicInfoIcon.getContext(), R.color.colorPicPermissionBg);
                    ivPicInfoIcon.setBackgroundColor(permissionBgColor);
                    ivPicInfoIcon.setImageResource(R.drawable.img_pic_permission);

                    String permissionText = tvPicInfoText.getContext().getString(R.string.slib_pic_permission);
                    int tvColor = ContextCompat.getColor(tvPicInfoText.getContext(), R.color.colorPicPermissionText);
                    tvPicInfoText.setTextColor(tvColor);
                    tvPicInfoText.setText(permissionText);
                }
            }
        };

        /**
         * The layout resource travels in the arguments too, and onCreateView inflates whatever ID
         * it finds there.
         */
        public static PagerFragment newInstance(int pos, String url) {
            PagerFragment fragment = new PagerFragment();
            Bundle args = newArguments(pos, url, R.layout.slib_fragment_photo_viewer);
            fragment.setArguments(args);
            return fragment;
        }

        private static Bundle newArguments(int pos, String url, int xmlResource) {
            log("newArguments");

            Bundle bundle = new Bundle();

            bundle.putInt(ARG_POS, pos);
            bundle.putString(ARG_URL, url);

            bundle.putInt(ARG_XML_RES, xmlResource);
            return bundle;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            log("onCreateView");

            // mPos and mUrl are filled only here, so until the view is created they stay 0 and "".
            // Without arguments no view is made, and the update runnable then returns at its
            // null-view check.
            Bundle args = getArguments();
            if (args != null) {
                //get local args from bundle
                mPos = args.getInt(ARG_POS);
                mUrl = args.getString(ARG_URL);

                // attachToRoot is false because the pager adds the fragment's view itself.
                return inflater.inflate(args.getInt(ARG_XML_RES), container, false);
            }
            return null;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            log("onViewCreated");

            init(view);
        }

        /**
         * The update runs only when the page becomes visible, so offscreen preloaded pages stay
         * unfilled until selected. It is posted, so it runs after this call returns; if the view
         * still does not exist then, the runnable simply returns.
         */
        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);

            if (isVisibleToUser) {
                update();
            }
        }

        private void init(View v) {
            View spv = v.findViewById(R.id.slib_fgm_pvr_spv_image);

            spv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mEventHandler != null) {
                        mEventHandler.onClick(mPos, mUrl);
                    }
                }
            });
        }

        /**
         * A Handler created with no arguments posts to the looper of the calling thread.
         */
        private void update() {
            Handler handler = new Handler();
            handler.post(mUpdateRunnable);
        }

        /**
         * Returns false when the root view or the SPhotoView is absent, which makes the viewer
         * fall back to its own onTouchEvent.
         */
        boolean dispatchTouchEvent(MotionEvent ev) {
            View v = getView();
            if (v != null) {
                SPhotoView spv = v.findViewById(R.id.slib_fgm_pvr_spv_image);
                if (spv != null) {
                    log("spv.dispatchTouchEvent");
                    return spv.dispatchTouchEvent(ev);
                } else {
                    log("spv LOST!!!!! " + mUrl);
                }
            } else {
                log("root LOST!!!!!" + mUrl);
            }
            return false;
        }

        public void setHost(SActivityBase host) {
            mHost = host;
        }

        public void setEventHandler(EventHandler eventHandler) {
            mEventHandler = eventHandler;
        }

        public interface EventHandler {
            void onClick(int pos, String url);
        }
    }

    /**
     * Serves fragments by list index; getItem returns null for any position outside the list.
     */
    private static class PagerAdapter extends FragmentPagerAdapter {
        private List<PagerFragment> mFragments;

        PagerAdapter(FragmentManager fm, List<PagerFragment> fragments) {
            super(fm);
            mFragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            log("getItem position " + position);
            if (position < 0 || position >= mFragments.size()) {
                return null;
            }
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns the fragment the manager already holds under this position's tag, or
            // adds getItem(position) if there is none.
            Object item = super.instantiateItem(container, position);
            // A fragment restored by the fragment manager takes the host and handler of the
            // freshly built one for the same position.
            if (item instanceof PagerFragment && position >= 0 && position < mFragments.size()
                    && item != mFragments.get(position)) {
                PagerFragment built = mFragments.get(position);
                PagerFragment restored = (PagerFragment) item;
                restored.setHost(built.mHost);
                restored.setEventHandler(built.mEventHandler);
            }
            return item;
        }
    }

    /**
     * pos is the zero-based index of the URL in the list passed to init.
     */
    public interface EventHandler {
        void onClick(int pos, String url);
    }
}
