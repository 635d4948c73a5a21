package com.velsadex.afterthen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.background.systemjob.SystemJobService;

import com.velsadex.slib.android.SJobServiceBase;
import com.velsadex.slib.android.SNotification;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SDateTime;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/** The daily reminder check, its three triggers and the status notification. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ReminderJobsTest {
    private ActivityController<MainActivity> mMain;

    @Before
    public void setUp() throws Exception {
        clearStatics();
        // Robolectric's alarm shadow restores, after every test, the time zone it found when first
        // used: have it find the JVM's own zone before a test sets the clock.
        AppTestSupport.context().getSystemService(Context.ALARM_SERVICE);
    }

    @After
    public void tearDown() throws Exception {
        clearStatics();
        AppTestSupport.reset();
    }

    /**
     * Configs, the job handlers and WorkManager are process-wide and would carry one test's state
     * into the next; cleared before the (lazily created) Application starts.
     */
    static void clearStatics() throws Exception {
        TimeZone.setDefault(null); // back to the JVM's own zone
        setStatic(SConfigsBase.class, "sSp", null);
        Field jobs = SJobServiceBase.class.getDeclaredField("jobList");
        jobs.setAccessible(true);
        ((SparseArray<?>) jobs.get(null)).clear();
        setStatic(WorkManagerImpl.class, "sDelegatedInstance", null);
        setStatic(WorkManagerImpl.class, "sDefaultInstance", null);
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * The app reads the real System time in the default time zone: picks a zone in which the
     * local clock now reads hour:minute:05 on today's UTC date, so that the clocks a test sets
     * all fall on one day, whatever the hour it runs at.
     */
    static void setClock(int hour, int minute) {
        long day = 24 * 60 * 60 * 1000L;
        long offset = (hour * 3600 + minute * 60 + 5) * 1000L - System.currentTimeMillis() % day;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "Test"));
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) AppTestSupport.context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** "title: text" of each posted notification. */
    static List<String> notifications() {
        List<String> list = new ArrayList<>();
        for (Notification n : shadowOf(notificationManager()).getAllNotifications()) {
            list.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return list;
    }

    /**
     * The visible texts of a view built from RemoteViews (a widget, a notification's custom
     * view), which is never attached to a window here.
     */
    static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static List<String> statusTexts(Notification n) {
        return visibleTexts(n.contentView.apply(AppTestSupport.context(), new FrameLayout(AppTestSupport.context())));
    }

    /** Launches MainActivity and builds the MainService it starts, as Android would. */
    private ServiceController<MainService> launchAndStartService() {
        mMain = AppTestSupport.launch();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MainService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(MainService.class, started).create().startCommand(0, 1);
    }

    /** Waits until the service's own thread has done the checks queued so far. */
    private static void idle(MainService service) throws Exception {
        Field handler = MainService.class.getDeclaredField("mServiceHandler");
        handler.setAccessible(true);
        shadowOf(((Handler) handler.get(service)).getLooper()).idle();
    }

    /**
     * Runs a job the app scheduled, as JobScheduler would: Android takes it only for a declared
     * service that requires BIND_JOB_SERVICE, and keeps it over a reboot only for an app that
     * asks for RECEIVE_BOOT_COMPLETED.
     */
    private static JobService runJob(JobInfo job) throws Exception {
        PackageManager pm = AppTestSupport.context().getPackageManager();
        assertEquals(Manifest.permission.BIND_JOB_SERVICE, pm.getServiceInfo(job.getService(), 0).permission);
        if (job.isPersisted()) {
            String[] asked = pm.getPackageInfo(AppTestSupport.context().getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions;
            assertTrue(Arrays.asList(asked).contains(Manifest.permission.RECEIVE_BOOT_COMPLETED));
        }
        JobService service = (JobService) Robolectric.buildService(
                classOf(job.getService().getClassName())).create().get();
        service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(),
                job.getTransientExtras(), null, 0, false, false, false, null, null, null));
        return service;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends android.app.Service> classOf(String name) {
        try {
            return (Class<? extends android.app.Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static JobScheduler jobScheduler() {
        return (JobScheduler) AppTestSupport.context().getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    @Test
    public void mainServiceStartedByMainActivitySendsTheDaysReminders() throws Exception {
        setClock(10, 0);
        AppTestSupport.addRecord("Exam", SDateTime.getDepoch(0) + 7, false);

        MainService service = launchAndStartService().get();

        // The service checks on its own thread.
        idle(service);
        assertEquals("[Exam: 7 days to go]", notifications().toString());
    }

    @Test
    public void mainServiceChecksAgainOnTheAlarmsMinuteTick() throws Exception {
        setClock(8, 30);
        AppTestSupport.addRecord("Exam", SDateTime.getDepoch(0) + 1, false);
        idle(launchAndStartService().get());
        assertTrue(notifications().isEmpty());

        // The user has left the app; the service's alarm goes off after 09:00.
        mMain.pause().stop().destroy();
        setClock(9, 0);
        AlarmManager am = (AlarmManager) AppTestSupport.context().getSystemService(Context.ALARM_SERVICE);
        shadowOf(am).peekNextScheduledAlarm().operation.send();
        ShadowLooper.idleMainLooper();

        assertEquals("[Exam: It's tomorrow]", notifications().toString());
        // Each tick sets the next one.
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());
    }

    @Test
    public void notifyJobScheduledByMainActivityChecksWhenTheSystemRunsIt() throws Exception {
        setClock(12, 0);
        AppTestSupport.addRecord("Trip", SDateTime.getDepoch(0) + 7, false);
        AppTestSupport.launch();

        JobInfo job = jobScheduler().getPendingJob(10005);
        assertEquals(NotifyJobService.class.getName(), job.getService().getClassName());
        runJob(job);

        assertEquals("[Trip: 7 days to go]", notifications().toString());
    }

    @Test
    public void notifyWorkEnqueuedByTheApplicationChecksWhenWorkManagerRunsIt() throws Exception {
        setClock(20, 59);
        AppTestSupport.addRecord("Birthday", SDateTime.getDepoch(0) + 30, false);

        // The application enqueued its periodic work at start; WorkManager hands it to the
        // system's JobScheduler, which runs it in WorkManager's job service.
        AppTestSupport.waitFor(() -> !jobScheduler().getAllPendingJobs().isEmpty());
        JobInfo job = jobScheduler().getAllPendingJobs().get(0);
        assertEquals(SystemJobService.class.getName(), job.getService().getClassName());
        JobService service = runJob(job);

        AppTestSupport.waitFor(() -> shadowOf(service).getIsJobFinished());
        assertEquals("[Birthday: 30 days to go]", notifications().toString());
    }

    @Test
    public void statusNotificationFollowsAnEditWhileTheForegroundNotificationIsOn() {
        AppTestSupport.context();
        Configs.setNotificationWindowOn(true);
        AppTestSupport.addRecord("Exam", SDateTime.getDepoch(0) + 3, false);

        ServiceController<MainService> controller = launchAndStartService();
        MainService service = controller.get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("[Exam, D+3]", statusTexts(shown).toString());

        // The user renames the record in the edit screen and saves.
        Record exam = DataController.getInstance(service).getRecentOngoingRecord();
        EditActivity.startActivityForResult(mMain.get(), exam.id);
        Intent edit = shadowOf(mMain.get()).getNextStartedActivityForResult().intent;
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.et_edit_title)).setText("Final exam");
        editor.findViewById(R.id.stb_edit_save).performClick();
        ShadowLooper.idleMainLooper();

        shown = shadowOf(notificationManager()).getNotification(SNotification.SERVICE_NOTIFICATION_ID);
        assertEquals("[Final exam, D+3]", statusTexts(shown).toString());

        // Switched off, the service stops (and restarts without it): later edits post none.
        Configs.setNotificationWindowOn(false);
        controller.destroy();
        notificationManager().cancelAll();
        DataController.updateServiceNotification(service);
        assertNull(shadowOf(notificationManager()).getNotification(SNotification.SERVICE_NOTIFICATION_ID));
    }

    @Test
    public void timeChangeMakesMainServiceCheckAndRefreshTheWidget() throws Exception {
        setClock(7, 0);
        AppTestSupport.addRecord("Exam", SDateTime.getDepoch(0) + 7, false);
        idle(launchAndStartService().get());
        assertTrue(notifications().isEmpty());
        AppWidgetManager widgets = AppWidgetManager.getInstance(AppTestSupport.context());
        shadowOf(widgets).bindAppWidgetId(3, new ComponentName(AppTestSupport.context(), StandardWidgetProvider.class));

        // The user has left the app and sets the clock forward; Android broadcasts the change.
        mMain.pause().stop().destroy();
        setClock(11, 0);
        AppTestSupport.context().sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        ShadowLooper.idleMainLooper();

        assertEquals("[Exam: 7 days to go]", notifications().toString());
        TextView title = shadowOf(widgets).getViewFor(3).findViewById(R.id.wdg_std_tv_title);
        assertEquals("Exam", title.getText().toString());
    }

    @Test
    public void checkSendsOnlyFrom0900To2100() {
        int[][] clocks = {{8, 59, 0}, {21, 1, 0}, {9, 0, 1}, {21, 0, 1}};
        for (int[] clock : clocks) {
            setClock(clock[0], clock[1]);
            int today = SDateTime.getDepoch(0);
            AppTestSupport.addRecord("Exam", today + 1, false);
            Configs.setLastNotifyDepoch(today - 1);
            notificationManager().cancelAll();

            DataController.checkForNotification(AppTestSupport.context());

            String at = clock[0] + ":" + clock[1];
            assertEquals(at, clock[2] == 1, !notifications().isEmpty());
            assertEquals(at, clock[2] == 1 ? today : today - 1, Configs.getLastNotifyDepoch());
        }
    }

    @Test
    public void checkAnnouncesRecordsOnD30D7D1AndDOnceADay() throws Exception {
        setClock(15, 0);
        int today = SDateTime.getDepoch(0);
        for (int days : new int[] {0, 1, 2, 6, 7, 8, 29, 30, 31}) {
            AppTestSupport.addRecord("D-" + days, today + days, false);
        }
        Record counting = new Record();
        counting.title = "Counting";
        counting.depoch = today + 7;
        counting.method = Record.METHOD_COUNT_DAY;
        DataController.getInstance(AppTestSupport.context()).addRecord(counting);

        DataController.checkForNotification(AppTestSupport.context());
        DataController.checkForNotification(AppTestSupport.context());

        List<String> sent = notifications();
        Collections.sort(sent);
        assertEquals("[D-0: It's today, D-1: It's tomorrow, D-30: 30 days to go, D-7: 7 days to go]",
                sent.toString());
        // Sent with the app's notification icon; a tap opens the app.
        Notification n = shadowOf(notificationManager()).getAllNotifications().get(0);
        assertEquals(R.drawable.ic_notification, n.getSmallIcon().getResId());
        n.contentIntent.send();
        ShadowLooper.idleMainLooper();
        assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
    }
}
