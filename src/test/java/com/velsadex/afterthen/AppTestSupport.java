package com.velsadex.afterthen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.impl.WorkManagerImpl;

import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.business.SPayController;
import com.velsadex.slib.business.SShopItem;
import com.velsadex.slib.core.SCoreApi;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.opensdk.SGoogle;
import com.velsadex.slib.opensdk.SWechat;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: the app's process-wide singletons outlive a test's Application under Robolectric,
 * so each test clears them.
 */
final class AppTestSupport {
    private AppTestSupport() {}

    static void reset() throws Exception {
        clearStatic(DataController.class, "sDataController");
        clearStatic(SCoreApi.class, "sInstance");
        clearStatic(SConfigsBase.class, "sSp");
        clearStatic(SGoogle.class, "sGoogle");
        clearStatic(SWechat.class, "sWechat");
        WorkManagerImpl.setDelegate(null);
        clearStatic(WorkManagerImpl.class, "sDefaultInstance");
    }

    /**
     * SConfigsBase keeps the preferences of the first Application it was loaded with, and so an
     * earlier test's settings: points it at this test's.
     */
    static void freshConfigs() throws Exception {
        clearStatic(SConfigsBase.class, "sSp");
        SConfigsBase.load(context());
    }

    /** Clears the ad and payment controllers and the shop items, which outlive a test too. */
    static void resetAdsAndPayments() throws Exception {
        clearStatic(SAdController.class, "sInstance");
        clearStatic(SPayController.class, "sInstance");
        SShopItem.weekTrial = null;
        SShopItem.annualMember = null;
        SShopItem.donationA = null;
        SShopItem.donationB = null;
    }

    private static void clearStatic(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static Record addRecord(String title, int depoch, boolean archived) {
        Record record = new Record();
        record.title = title;
        record.depoch = depoch;
        record.archived = archived;
        DataController.getInstance(context()).addRecord(record);
        return record;
    }

    /** Starts the launcher activity from the launch intent, as Android does. */
    static ActivityController<MainActivity> launch() {
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, launch).setup().visible();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /**
     * Runs the main looper until done holds, for work that answers from another thread (the
     * HTTP calls); fails after ten seconds.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** The texts of the shown text views below view, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
