/*
 * Shows a grid of up to thirty icon slots over the record's dialog background and lets the user
 * pick the record's icon. showDialog hands the record and handler to the new instance through the
 * onShowDialog callback. setupViews then fills each slot from Record's icon table and marks the
 * current icon. A tap on another icon writes its index straight into the shared Record, moves the
 * highlight and notifies the handler while the dialog stays open; a tap on the icon already chosen
 * closes it.
 */
package com.velsadex.afterthen;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.dialog.SDialogBase;

public class SelIconDialog extends SDialogBase {
    private static final String TAG = "SelIconDialog";
    private static final boolean DEBUG = false;

    public interface EventHandler {
        void onSelChanged(int index);
    }

    private Record mRecord;
    private EventHandler mEventHandler;

    /**
     * Slot views in grid order; slot i shows Record icon i, so the length of this list caps how
     * many icons can appear.
     */
    private static final int[] TYPE_SIB_ID = {
            R.id.sic_dlg_sib_icon_0,
            R.id.sic_dlg_sib_icon_1,
            R.id.sic_dlg_sib_icon_2,
            R.id.sic_dlg_sib_icon_3,
            R.id.sic_dlg_sib_icon_4,
            R.id.sic_dlg_sib_icon_5,
            R.id.sic_dlg_sib_icon_6,
            R.id.sic_dlg_sib_icon_7,
            R.id.sic_dlg_sib_icon_8,
            R.id.sic_dlg_sib_icon_9,
            R.id.sic_dlg_sib_icon_10,
            R.id.sic_dlg_sib_icon_11,
            R.id.sic_dlg_sib_icon_12,
            R.id.sic_dlg_sib_icon_13,
            R.id.sic_dlg_sib_icon_14,
            R.id.sic_dlg_sib_icon_15,
            R.id.sic_dlg_sib_icon_16,
            R.id.sic_dlg_sib_icon_17,
            R.id.sic_dlg_sib_icon_18,
            R.id.sic_dlg_sib_icon_19,
            R.id.sic_dlg_sib_icon_20,
            R.id.sic_dlg_sib_icon_21,
            R.id.sic_dlg_sib_icon_22,
            R.id.sic_dlg_sib_icon_23,
            R.id.sic_dlg_sib_icon_24,
            R.id.sic_dlg_sib_icon_25,
            R.id.sic_dlg_sib_icon_26,
            R.id.sic_dlg_sib_icon_27,
            R.id.sic_dlg_sib_icon_28,
            R.id.sic_dlg_sib_icon_29
    };

    public SelIconDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The system rebuilds an open dialog, after a rotation for one, without the record and
        // handler that showDialog gave it: it closes then, instead of drawing a record it lacks.
        if (mRecord == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    protected int layoutResId() {
        return R.layout.dialog_sel_icon;
    }

    /**
     * Reads mRecord throughout; onCreate above closes the dialog when no record was supplied.
     */
    @Override
    protected void setupViews(final Dialog dialog) {
        View dlgBg = dialog.findViewById(R.id.sic_dlg_lay_bg);
        dlgBg.setBackgroundResource(mRecord.getDialogBgDrawableRes());

        for (int i = 0; i < TYPE_SIB_ID.length; i++) {
            ImageView iv = (ImageView) dialog.findViewById(TYPE_SIB_ID[i]);
            // Slots past the icon count are made INVISIBLE rather than GONE, so they keep their
            // space and the grid keeps its shape.
            if (i < Record.getIconListSize()) {
                iv.setVisibility(View.VISIBLE);
                iv.setImageResource(Record.getIconDrawableRes(i));
                // Only the record's current icon gets the selection background; 0 clears it on
                // every other slot.
                if (i == mRecord.icon) {
                    iv.setBackgroundResource(R.drawable.xml_sel_icon_bg);
                } else {
                    iv.setBackgroundResource(0);
                }

                // Copied into a final local so each listener keeps its own slot index.
                final int index = i;
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mRecord.icon == index) {
                            dismiss();
                        } else {
                            // The old highlight must be cleared before mRecord.icon is
                            // overwritten, because the old slot is found through that field.
                            dialog.findViewById(TYPE_SIB_ID[mRecord.icon]).setBackgroundResource(0);
                            dialog.findViewById(TYPE_SIB_ID[index]).setBackgroundResource(R.drawable.xml_sel_icon_bg);
                            // The record passed to showDialog is changed in place, so the caller
                            // sees the new icon even without a handler.
                            mRecord.icon = index;
                            if (mEventHandler != null) {
                                mEventHandler.onSelChanged(index);
                            }
                        }
                    }
                });
            } else {
                iv.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void setRecord(Record record) {
        mRecord = record;
    }

    private void setEventHandler(EventHandler eventHandler) {
        mEventHandler = eventHandler;
    }

    /**
     * The no-argument constructor takes no data, so the record and handler reach the instance only
     * through onShowDialog; tag gives the name SDialogBase receives for this dialog.
     */
    public static void showDialog(SActivityBase context, final Record record, final EventHandler eventHandler) {
        showDialog(context, new OnShowDialogListener() {

            @Override
            public SelIconDialog newInstance() {
                return new SelIconDialog();
            }

            @Override
            public void onShowDialog(SDialogBase dialog) {
                SelIconDialog d = (SelIconDialog)dialog;
                d.setRecord(record);
                d.setEventHandler(eventHandler);
            }

            @Override
            public String tag() {
                return TAG;
            }
        });
    }

    private static void log(String cont) {
    }
}
