/*
 * Draws every instance of the home-screen widget from the most recent ongoing record. The
 * framework's onUpdate and every broadcast passed to onReceive both lead to the private onUpdate.
 * That method builds one RemoteViews and applies it to all the ids it is given. The layout depends
 * on whether password protection is needed and whether a record exists. Tapping the widget body
 * opens MainActivity.
 */
package com.velsadex.afterthen;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import com.velsadex.slib.activity.SActivityBase;

public class StandardWidgetProvider extends AppWidgetProvider {
    private static final boolean DEBUG = true;
    private static final String TAG = "StandardWidgetProvider";

    private static void log(String content) {
        if (DEBUG) {
            Log.i(TAG, content);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        log("onUpdate");
        onUpdate(context, appWidgetManager, appWidgetIds, null);
    }

    /**
     * Any exception is logged and swallowed, and updateAppWidget is then not called, so the
     * widgets keep their previous content.
     */
    private void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, Bundle extras) {
        try {
            log("extras: " + ((extras == null) ? "" : extras.toString()));
            RemoteViews rv = getRemoteViews(context);
            appWidgetManager.updateAppWidget(appWidgetIds, rv);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
    }

    private RemoteViews getRemoteViews(Context context) {
        // Configs are loaded again on each build, before the protection check below reads them.
        Configs.load(context);

        Record record = DataController.getInstance(context).getRecentOngoingRecord();
        int layoutResId;

        // Protection is checked before the record, and the record is cleared, so no title or day
        // count is written into the locked layout.
        if (Configs.needPasswordProtection()) {
            layoutResId = R.layout.widget_pass_prot;
            record = null;
        } else if (record == null) {
            layoutResId = R.layout.widget_no_record;
        } else {
            layoutResId = R.layout.widget_standard;
        }

        RemoteViews rv = new RemoteViews(context.getPackageName(), layoutResId);
        if (record != null) {
            rv.setImageViewResource(R.id.wdg_std_iv_icon, record.getIconLightDrawableRes());
            rv.setTextViewText(R.id.wdg_std_tv_title, record.title);
            rv.setTextViewText(R.id.wdg_std_tv_days, record.getDaysString(context));
        }

        // A fixed request code with FLAG_UPDATE_CURRENT means every build reuses the same
        // PendingIntent for opening MainActivity.
        PendingIntent pi = PendingIntent.getActivity(context,SActivityBase.REQUEST_CODE_WIDGET, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.wdg_std_lay_body, pi);
        return rv;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        log("onReceive");

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Every broadcast, not only widget updates, redraws all instances found by component name.
        // The super call then does the normal dispatch, which for ACTION_APPWIDGET_UPDATE runs
        // onUpdate a second time.
        onUpdate(context, appWidgetManager, appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), this.getClass().getName())), intent.getExtras());

        super.onReceive(context, intent);
    }

}
