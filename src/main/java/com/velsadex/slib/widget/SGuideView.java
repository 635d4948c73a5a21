package com.velsadex.slib.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SConfigsBase;

/**
 * A guide laid over a whole screen until it is tapped. Closing it moves the stored guide step past
 * the guide's id, so SActivityBase shows each guide once.
 */
public class SGuideView extends FrameLayout {
    public static class GuideInfo {
        public int id;
        public int layoutResId;
    }

    public SGuideView(Context context) {
        super(context);
    }

    public static void open(SActivityBase activity, final GuideInfo guideInfo) {
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        final SGuideView guideView = new SGuideView(activity);
        LayoutInflater.from(activity).inflate(guideInfo.layoutResId, guideView, true);
        guideView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decor.removeView(guideView);
                SConfigsBase.setGuideStepId(guideInfo.id + 1);
            }
        });
        decor.addView(guideView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
