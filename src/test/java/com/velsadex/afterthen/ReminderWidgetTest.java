/*
 * Robolectric tests of the home-screen widget's content and tap. Each test seeds records through
 * AppTestSupport and binds WIDGET_ID to StandardWidgetProvider in the shadow AppWidgetManager. It
 * then makes the app refresh widgets in one of three ways: launching MainActivity, sending the
 * system's update broadcast, or calling DataController.updateWidgets. The result is read back as
 * the visible texts of the view the shadow holds for WIDGET_ID. ReminderJobsTest.clearStatics runs
 * on both sides of every test, and AppTestSupport.reset runs after it.
 */
package com.velsadex.afterthen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.widget.ImageView;

import com.velsadex.slib.utils.SDateTime;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.xmlpull.v1.XmlPullParser;

import java.util.List;

/** The home-screen widget: its three layouts, its tap, and how it is registered and refreshed. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ReminderWidgetTest {
    /**
     * Any id works, but the binding, the update broadcast's EXTRA_APPWIDGET_IDS and every read
     * must all use this same one.
     */
    private static final int WIDGET_ID = 7;

    @Before
    public void setUp() throws Exception {
        ReminderJobsTest.clearStatics();
    }

    @After
    public void tearDown() throws Exception {
        ReminderJobsTest.clearStatics();
        AppTestSupport.reset();
    }

    private static ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(AppTestSupport.context()));
    }

    /** Puts the app's widget on the home screen, as the launcher binds it. */
    private static void bindWidget() {
        widgets().bindAppWidgetId(WIDGET_ID,
                new ComponentName(AppTestSupport.context(), StandardWidgetProvider.class));
    }

    private static List<String> widgetTexts() {
        // getViewFor gives the view the shadow holds for this id, as the latest widget update left
        // it, so this reads whatever the last refresh drew.
        return ReminderJobsTest.visibleTexts(widgets().getViewFor(WIDGET_ID));
    }

    @Test
    public void widgetIsRegisteredAndShowsTheNearestOngoingRecordAndOpensTheApp() throws Exception {
        Context context = AppTestSupport.context();
        // The manifest's receiver for widget updates names the appwidget-provider XML.
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.getPackageName()),
                PackageManager.GET_META_DATA);
        // Exactly one receiver in the app's own package answers the update action, and it is the
        // provider class.
        assertEquals(1, receivers.size());
        ActivityInfo receiver = receivers.get(0).activityInfo;
        assertEquals(StandardWidgetProvider.class.getName(), receiver.name);
        XmlResourceParser xml = receiver.loadXmlMetaData(context.getPackageManager(),
                AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        // next() steps past the document start and any leading events; the empty loop stops on the
        // root element, whose name must be appwidget-provider.
        while (xml.next() != XmlPullParser.START_TAG) { }
        assertEquals("appwidget-provider", xml.getName());

        // getDepoch(0) is today's day number. Holiday is 20 days out and Exam 3. Passing true
        // marks Old trip, 5 days past, as not ongoing, as the no-record test below shows.
        int today = SDateTime.getDepoch(0);
        AppTestSupport.addRecord("Holiday", today + 20, false);
        AppTestSupport.addRecord("Exam", today + 3, false);
        AppTestSupport.addRecord("Old trip", today - 5, true);
        bindWidget();

        // MainActivity refreshes the widgets when it starts.
        AppTestSupport.launch();

        // The nearest ongoing record wins: Exam at today+3 beats Holiday at today+20 and is shown
        // as its title and D+3. The finished Old trip is left out.
        assertEquals("[Exam, D+3]", widgetTexts().toString());
        ImageView icon = widgets().getViewFor(WIDGET_ID).findViewById(R.id.wdg_std_iv_icon);
        assertNotNull(icon.getDrawable());
        widgets().getViewFor(WIDGET_ID).findViewById(R.id.wdg_std_lay_body).performClick();
        // The click fires the widget's pending intent; idling the main looper lets the resulting
        // activity start be recorded before it is read.
        ShadowLooper.idleMainLooper();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void widgetAddedWithoutOngoingRecordsShowsTheNoRecordLayout() {
        Context context = AppTestSupport.context();
        AppTestSupport.addRecord("Old trip", SDateTime.getDepoch(0) - 5, true);
        bindWidget();

        // The system's update broadcast for the newly added widget.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setPackage(context.getPackageName())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {WIDGET_ID}));
        // Delivers the broadcast to the provider before the view is read.
        ShadowLooper.idleMainLooper();

        assertEquals("[No ongoing record]", widgetTexts().toString());
    }

    @Test
    public void widgetShowsTheLockedLayoutWhilePasswordProtectionIsOn() {
        Context context = AppTestSupport.context();
        AppTestSupport.addRecord("Exam", SDateTime.getDepoch(0) + 3, false);
        bindWidget();
        Configs.setPasswordProtection(true, false);

        // As after an edit.
        DataController.updateWidgets(context);
        ShadowLooper.idleMainLooper();

        // The locked layout shows no record title, even though Exam is ongoing.
        assertEquals("[Password protection]", widgetTexts().toString());
    }
}
