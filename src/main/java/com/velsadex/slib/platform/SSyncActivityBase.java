/*
 * Base screen for sync settings and status. onCreate wires the back, config and start buttons.
 * onResume attaches an event handler to the subclass's syncTask and refreshes, and onPause
 * detaches it. update reads the stored sync setting, forcing out-of-range values to off, then
 * shows account info and the setting's label. updatePage then picks a status message, shows
 * progress while a sync runs, or lists local records when idle. Selected record ids live in
 * mSelectedIds and go to syncTask.appendAndStart. Subclasses must return SSyncItem entries from
 * getList, push settings in uploadParams, and set syncTask before onResume.
 */
package com.velsadex.slib.platform;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.dialog.SNumberPickerDlg;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.widget.listview.SListView;
import com.velsadex.slib.widget.listview.SListViewItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

abstract public class SSyncActivityBase extends SActivityBase {
    final static boolean DEBUG = false;
    private static final String TAG = "SSyncActivityBase";

    /**
     * These values are stored through SConfigsBase and double as indexes into
     * SYNC_CONFIG_STRING_RES, so their order must match it.
     */
    public final static int SYNC_CONF_OFF = 0;
    public final static int SYNC_CONF_WIFI_ONLY = 1;
    public final static int SYNC_CONF_WIFI_AND_DATA = 2;

    final static int[] SYNC_CONFIG_STRING_RES = new int[] {
            R.string.slib_off,
            R.string.slib_wifi_only,
            R.string.slib_wifi_data };

    /**
     * Assigned by subclasses. While null, there is no progress display, the network counts as
     * unavailable, and the start button does nothing.
     */
    protected SSyncTaskBase syncTask;

    /**
     * Ids of selected SSyncItems. Each list rebuild keeps this list but prunes it to ids still
     * present.
     */
    private final List<Integer> mSelectedIds = new ArrayList<>();

    abstract protected List<SListViewItem> getList();
    abstract protected void uploadParams();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        passwordProtectLayResId = R.id.slib_syna_lay_password_protect;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.slib_activity_sync);

        findViewById(R.id.slib_syna_sib_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CODE_CANCEL);
                finish();
            }
        });

        findViewById(R.id.slib_syncinfo_lay_body).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openConfigDialog();
            }
        });

        findViewById(R.id.slib_syna_sib_opt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the current selection to the task. The selection is left as it is
                // afterwards.
                if (syncTask != null)
                    syncTask.appendAndStart(mSelectedIds);
            }
        });

        // The default result is cancel, so leaving by any route reports cancel unless a later
        // setResult changes it.
        setResult(RESULT_CODE_CANCEL);
    }

    @Override
    public void onResume() {
        super.onResume();

        log("onResume has syncTask: " + (syncTask != null));
        if (syncTask != null) {
            // A fresh handler is set on each resume and cleared in onPause, so the task does not
            // call into a paused screen. A state change redraws everything. A network change only
            // redraws the page, without reloading the account.
            syncTask.setEventHandler(new SSyncTaskBase.EventHandler() {
                @Override
                public void onStateChanged(SSyncTaskBase.Info info) {
                    update();
                }

                @Override
                public void onNetChanged(boolean isAvailable) {
                    int value = SConfigsBase.getSynchronization();
                    if ((value < 0) || (value >= SYNC_CONFIG_STRING_RES.length))
                        value = SYNC_CONF_OFF;
                    updatePage(value, isAvailable);
                }
            });
        }

        update();
    }

    @Override
    public void onPause() {
        log("onPause has syncTask: " + (syncTask != null));
        if (syncTask != null) {
            syncTask.setEventHandler(null);
        }

        super.onPause();
        // The exit animation pairs with the enter animation set in startActivityForResult.
        overridePendingTransition(R.anim.anim_activity_stay_put, R.anim.anim_activity_out_to_left);
    }

    /**
     * An out-of-range stored value is read as off; for example, 5 becomes 0, so
     * SYNC_CONFIG_STRING_RES[value] stays in bounds.
     */
    private void update() {
        int value = SConfigsBase.getSynchronization();
        boolean isNetAvailable = false;
        if ((value < 0) || (value >= SYNC_CONFIG_STRING_RES.length))
            value = SYNC_CONF_OFF;
        updateConfig(value);
        if (syncTask != null)
            isNetAvailable = syncTask.isNetAvailable();
        updatePage(value, isNetAvailable);
    }

    /**
     * The account is reloaded on every refresh. An empty user name falls back to the email, and
     * getUname must not return null because isEmpty is called on it.
     */
    private void updateConfig(int value) {
        SUserAcc userAcc = new SUserAcc();
        userAcc.load();

        ImageView iv = findViewById(R.id.slib_syncinfo_iv_avatar);
        if (iv != null)
            userAcc.showAvatarImage(iv);

        TextView tv = findViewById(R.id.slib_syncinfo_tv_name);
        if (tv != null) {
            String name = userAcc.getUname();
            if (name.isEmpty())
                name = userAcc.email;
            tv.setText(name);
        }

        tv = findViewById(R.id.slib_syncinfo_tv_config);
        if (tv != null)
            tv.setText(getString(SYNC_CONFIG_STRING_RES[value]));
    }

    /**
     * Off or unknown shows the off message. Wi-Fi-only or Wi-Fi-and-data without a network shows
     * the matching pause message. With a network, a running sync shows progress and no message.
     * When idle, a non-empty list is shown with no message, and an empty list shows the done
     * message. An empty message hides the message row.
     */
    private void updatePage(int value, boolean isNetAvailable) {
        boolean showSyncInfo = false;
        View lay = findViewById(R.id.slib_syna_lay_sync_msg);
        TextView tv = findViewById(R.id.slib_syna_tv_sync_msg);

        String msgStr = "";
        switch (value) {
            default:
            case SYNC_CONF_OFF:
                msgStr = getString(R.string.slib_sync_msg_off);
                break;
            case SYNC_CONF_WIFI_ONLY:
                if (!isNetAvailable)
                    msgStr = getString(R.string.slib_sync_msg_pause_for_wifi);
                else
                    showSyncInfo = true;
                break;
            case SYNC_CONF_WIFI_AND_DATA:
                if (!isNetAvailable)
                    msgStr = getString(R.string.slib_sync_msg_pause_for_net);
                else
                    showSyncInfo = true;
                break;
        }

        if (!showSyncInfo)
            findViewById(R.id.slib_syna_lay_syncing).setVisibility(View.GONE);

        // updateSyncInfo returns true when no sync is running
        if (showSyncInfo && (syncTask != null) && updateSyncInfo(syncTask.getCurInfo())) {
            // The record list is rebuilt only when no sync is running.
            if (!updateList()) {
                msgStr = getString(R.string.slib_sync_msg_done);
            }
        }

        if (msgStr.isEmpty()) {
            lay.setVisibility(View.GONE);
        } else {
            lay.setVisibility(View.VISIBLE);
            tv.setText(msgStr);
        }
    }

    /**
     * Returns true when idle or when total is 0 or less, which also prevents division by zero
     * below. The percent is integer division: count 3 of total 8 gives 300 / 8 = 37.
     */
    private boolean updateSyncInfo(SSyncTaskBase.Info info) {
        View lay = findViewById(R.id.slib_syna_lay_syncing);
        if ((info.state == SSyncTaskBase.State.IDLE) || (info.total <= 0)) {
            lay.setVisibility(View.GONE);
            return true;
        }

        lay.setVisibility(View.VISIBLE);

        TextView percentTv = findViewById(R.id.slib_syna_tv_percent);
        String str = "" + info.count * 100 / info.total;
        if (percentTv != null)
            percentTv.setText(str);

        TextView tv = findViewById(R.id.slib_syna_tv_sync_state);

        // "X" in the pulling or pushing string is replaced by the total count.
        str = ((info.state == SSyncTaskBase.State.PULLING)?getString(R.string.slib_sync_pulling):
                getString(R.string.slib_sync_pushing))
                .replace("X", String.format(Locale.getDefault(), "%d", info.total));
        if (tv != null)
            tv.setText(str);

        return false;
    }

    /**
     * Every item gets a click handler and its selection restored from mSelectedIds. mSelectedIds
     * is then replaced by the ids found, which drops ids no longer listed: selected {3, 7} with
     * list ids {3, 5} becomes {3}. Returns false for a null or empty list, after clearing the
     * selection. Each item is cast to SSyncItem.
     */
    private boolean updateList() {
        SListView slv = findViewById(R.id.slib_syna_slv_list);
        List<SListViewItem> list = getList();
        if ((list != null) && (list.size() > 0)) {
            List<Integer> subIds = new ArrayList<>();
            for (final SListViewItem item : list) {
                final SSyncItem syncItem = (SSyncItem) item;
                syncItem.setEventHandler(new SSyncItem.EventHandler() {
                    @Override
                    public void onClick(SSyncItem item) {
                        int exId = item.getId();
                        // A click toggles one id: it is added if absent, removed otherwise.
                        if (!mSelectedIds.contains(exId)) {
                            mSelectedIds.add(exId);
                            item.setSelected(true);
                        } else {
                            // Integer.valueOf makes remove match by value instead of treating exId
                            // as an index.
                            mSelectedIds.remove(Integer.valueOf(exId));
                            item.setSelected(false);
                        }
                        slv.notifyDataChanged(item.position);
                        updateButtons(list.size());
                    }
                });

                int itemId = syncItem.getId();
                if (!mSelectedIds.contains(itemId)) {
                    syncItem.setSelected(false);
                } else {
                    subIds.add(itemId);
                    syncItem.setSelected(true);
                }
            }
            mSelectedIds.clear();
            mSelectedIds.addAll(subIds);

            slv.init(list, SSyncItem.getLayoutResMap());

            TextView tv = findViewById(R.id.slib_syna_tv_count);
            String str = getString(R.string.slib_sync_local_record_info)
                    .replace("X", String.format(Locale.getDefault(), "%d", list.size()));
            tv.setText(str);

            ImageView iv = findViewById(R.id.slib_syna_iv_select_all);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selects every item if any item is unselected, otherwise clears all. With 4
                    // items and 2 selected, all 4 become selected. With 4 of 4 selected, none stay
                    // selected.
                    boolean select = (list.size() > mSelectedIds.size());

                    mSelectedIds.clear();
                    for (SListViewItem item : list) {
                        SSyncItem syncItem = (SSyncItem) item;
                        syncItem.setSelected(select);
                        if (select) {
                            mSelectedIds.add(syncItem.getId());
                        }
                    }

                    slv.notifyDataChanged();
                    updateButtons(list.size());
                }
            });

            updateButtons(list.size());
            return true;
        }

        // No records, so no selection can survive.
        mSelectedIds.clear();
        return false;
    }

    /**
     * The icon shows selected only when every item is selected, and the action bar hides when
     * nothing is selected.
     */
    private void updateButtons(int itemCount) {
        ImageView iv = findViewById(R.id.slib_syna_iv_select_all);
        iv.setImageResource((itemCount > mSelectedIds.size())?R.drawable.img_sync_unselected:R.drawable.img_sync_selected);

        View lay = findViewById(R.id.slib_syna_lay_opt);
        if (mSelectedIds.size() <= 0)
            lay.setVisibility(View.GONE);
        else
            lay.setVisibility(View.VISIBLE);
    }

    /**
     * The picker's range is 0 through the last label index, with labels from
     * SYNC_CONFIG_STRING_RES. Confirming stores the value, calls uploadParams, then refreshes.
     * Dismissing without setting changes nothing.
     */
    private void openConfigDialog() {
        SNumberPickerDlg.Info info = new SNumberPickerDlg.Info();
        info.title = getString(R.string.slib_synchronization);
        info.minValue = SYNC_CONF_OFF;
        info.maxValue = SYNC_CONFIG_STRING_RES.length - 1;
        info.value = SConfigsBase.getSynchronization();
        info.listener = new SNumberPickerDlg.OnEventListener() {
            @Override
            public String getMessage(int min) {
                return null;
            }

            @Override
            public String getDisplayValue(int value) {
                return getString(SYNC_CONFIG_STRING_RES[value]);
            }

            @Override
            public void onValueChanged(SNumberPickerDlg dlg, int oldVal, int newVal) {
            }
        };

        SNumberPickerDlg.showDialog(this, info, new SNumberPickerDlg.OnDismissListener() {
            @Override
            public void onDismiss(SNumberPickerDlg dlg, int value, int min, boolean isSet) {
                if (isSet) {
                    SConfigsBase.setSynchronization(value);

                    uploadParams();

                    update();
                }
            }
        });
    }

    /**
     * Applies the same out-of-range-to-off rule as update, for use outside this screen.
     */
    public static String getSyncConfig(Context context) {
        int value = SConfigsBase.getSynchronization();
        if ((value < 0) || (value >= SYNC_CONFIG_STRING_RES.length))
            value = SYNC_CONF_OFF;
        return context.getString(SYNC_CONFIG_STRING_RES[value]);
    }

    /**
     * Does nothing when owner or intent is null. The result returns under
     * REQUEST_CODE_SYNC_LOCAL_RECORDS.
     */
    static protected void startActivityForResult(SActivityBase owner, Intent intent) {
        if ((owner != null) && (intent != null)) {
            owner.startActivityForResult(intent, REQUEST_CODE_SYNC_LOCAL_RECORDS);
            owner.overridePendingTransition(R.anim.anim_activity_in_from_right, R.anim.anim_activity_stay_put);
        }
    }

    private static void log(String cont) {
    }
}
