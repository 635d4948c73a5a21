/*
 * Drives backup and restore of the tables an SDCBase exposes, through a menu, prompt dialogs and
 * files opened or created via SStorage. Backup streams each table in packages of up to
 * BACKUP_PACKAGE_SIZE rows. Each row is encrypted with a backup code kept in SConfigsBase, and
 * each table is preceded by a tab-prefixed header line; the code is shown to the user afterwards.
 * Restore reads the chosen file into memory, asks for the code, decrypts table by table and
 * replaces each table's contents. The host forwards its pause, destroy, back and activity-result
 * events to the matching methods, and one SPromptWindow is reused for every prompt.
 */
package com.velsadex.slib.platform;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.android.SStorage;
import com.velsadex.slib.dialog.SInputCodeDlg;
import com.velsadex.slib.dialog.SOptionMenu;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SEncryption;
import com.velsadex.slib.utils.SText;
import com.velsadex.slib.widget.SOnWindowClosed;
import com.velsadex.slib.widget.SPromptWindow;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SBackupRestoreTask {
    /**
     * Called after the user closes the restore-done prompt, with the host activity.
     */
    public interface EventHandler {
        void onRestoreDone(SActivityBase activity);
    }

    private static final boolean DEBUG = false;
    private static final String TAG = "SBackupRestoreTask";

    /**
     * Backup files are created with a text type, while restore accepts any file type.
     */
    private final static String DB_BACKUP_FILE_MIME = "text/*";
    private final static String DB_RESTORE_FILE_MIME = "*/*";

    /**
     * Length the code input dialog allows and that doRestore requires exactly; any other length is
     * reported as a code error.
     */
    private final static int BACKUP_CODE_LENGTH = 16;

    /**
     * Rows requested from SDCBase.backup per write call, so a table is written in slices of at
     * most this many lines.
     */
    private static final int BACKUP_PACKAGE_SIZE = 1000;

    /**
     * Backup cursor: -1 before the first package is produced, then the index in mTables of the
     * table being written; mStart is the row offset within that table.
     */
    private int mTblIndex = 0;
    private int mStart = 0;
    /**
     * Reused buffer handed to SStorage for each read; onReadBytes copies out of it at once.
     */
    private final byte[] mBuf = new byte[2048];
    /**
     * Whole restore file as gathered so far; reset to null at the start of each restore.
     */
    private byte[] mCont;
    private List<String> mTables;

    private final SStorage mStorage;
    private final EventHandler mEventHandler;
    private final SActivityBase mHost;
    private SDCBase mDc;
    /**
     * Single prompt window shared by all dialogs; each show method replaces its buttons and close
     * listener, so only the most recent setup is live.
     */
    private SPromptWindow mPromptWindow;

    private static void log(String cont) {
    }

    public SBackupRestoreTask(SActivityBase host, ViewGroup container, SDCBase dc, EventHandler eh) {
        this.mHost = host;
        this.mStorage = new SStorage(host, container);
        this.mDc = dc;
        this.mEventHandler = eh;
    }

    public void onPause() {
        if (mStorage != null) {
            mStorage.onPause();
        }
    }

    public void onDestroy() {
        if (mStorage != null) {
            mStorage.onDestroy();
        }
    }

    /**
     * Returns true when the back press was consumed by closing an open prompt.
     */
    public boolean onBackPressed() {
        if (mPromptWindow != null && mPromptWindow.isShowing()) {
            mPromptWindow.close();
            return true;
        }
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mStorage != null) {
            mStorage.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Menu order fixes the click indices: 0 backup, 1 restore, 2 migrate only when hasMigration,
     * then the backup-code item last when a saved code exists.
     */
    public void openBackupDialog(boolean hasMigration) {
        List<SOptionMenu.Item> items = new ArrayList<>();

        SOptionMenu.Item item = new SOptionMenu.Item(R.string.slib_backup);
        item.font(15);
        items.add(item);

        item = new SOptionMenu.Item(R.string.slib_restore);
        item.font(15);
        items.add(item);

        if (hasMigration) {
            final SOptionMenu.Item itemMigrate = new SOptionMenu.Item(R.string.slib_migrate_pictures);
            itemMigrate.font(15);
            items.add(itemMigrate);
        }

        if (mHost != null) {
            if (mPromptWindow == null)
                mPromptWindow = new SPromptWindow(mHost);

            // An empty saved code, as left by confirmClearBackupCode, hides the backup-code item.
            String code = SConfigsBase.getLastBackupCode();
            if (!code.isEmpty()) {
                String button = mHost.getString(R.string.slib_backup_code) + code;
                item = new SOptionMenu.Item(button);
                item.font(15);
                items.add(item);
            }

            String title = mHost.getString(R.string.slib_backup_and_restore);
            float menuHeightDp = SOptionMenu.getItemsHeightDp(items.size(), title);
            // Height in whole dp: the menu height rounded, plus 30, e.g. 123.6 dp gives 124 + 30 =
            // 154.
            int dialogH = (int) (menuHeightDp + 0.5f) + 30;
            SOptionMenu.showDialog(mHost, title, items, dialogH, new SOptionMenu.OnEventListener() {
                @Override
                public void onClick(int index, int resId) {
                    log("button: " + index + ", " + resId);
                    if (index == 0) {
                        showBackupInfo();
                    } else if (index == 1) {
                        showRestoreInfo();
                    } else if (hasMigration && index == 2) {
                        migratePics();
                    } else {
                        // Any other index is the backup-code entry (2 without migration, 3 with
                        // it); removable=true offers the clear button.
                        showBackupCode(mHost, true, mPromptWindow);
                    }
                }
            });
        }
    }

    /**
     * Only button 1 (Continue) starts the backup; closing the prompt any other way does nothing.
     */
    private void showBackupInfo() {
        if (mHost != null) {
            if (mPromptWindow == null)
                mPromptWindow = new SPromptWindow(mHost);
            mPromptWindow.setupButtons(mHost.getString(R.string.slib_continue), SPromptWindow.BUTTON_HIGHLIGHT, "", SPromptWindow.BUTTON_HIGHLIGHT);
            mPromptWindow.setOnWindowClosed(new SOnWindowClosed() {
                @Override
                public void onClosed(int option) {
                    if (option == SPromptWindow.ANSWER_BUTTON1) {
                        backup();
                    }
                }
            });
            mPromptWindow.open(SPromptWindow.TYPE_SIMPLE, mHost.getString(R.string.slib_backup), mHost.getString(R.string.slib_backup_info));
        }
    }

    /**
     * Resets the cursor before the file is created: mStart to 0, the table list reloaded from mDc,
     * and mTblIndex to -1 so the first write call makes a fresh code and writes a header.
     */
    private void backup() {
        mStart = 0;
        if (mHost != null) {
            mTables = mDc.backupTables();
            mTblIndex = -1;
            String fileName = getValidFileName();

            mStorage.createFile(DB_BACKUP_FILE_MIME, fileName, new FileEventHandler() {
                @Override
                protected void onClosed(SStorage storage) {
                    super.onClosed(storage);
                    showBackupCode(mHost, false, mPromptWindow);
                }

                @Override
                protected byte[] getWriteBytes(int written) {
                    if (mDc != null) {
                        // Once the cursor has passed the last table, every further call returns
                        // null at once.
                        if (mTblIndex >= mTables.size())
                            return null;

                        // A new backup code is generated for the first package only
                        String backupCode;
                        if (mTblIndex < 0) {
                            backupCode = SConfigsBase.newBackupCode();
                        } else {
                            backupCode = SConfigsBase.getLastBackupCode();
                        }
                        log("code: " + backupCode);

                        String tblName = "";
                        boolean isTblName = false;
                        // Only the very first call enters here; later calls keep isTblName false
                        // until a table runs out inside the loop.
                        if (mTblIndex < 0) {
                            mTblIndex = 0;
                            isTblName = true;
                        }
                        List<String> lines = null;
                        while (mTblIndex < mTables.size()) {
                            String name = mTables.get(mTblIndex);
                            if (name == null || name.isEmpty())
                                return null;
                            // The table header is written only when a table starts
                            if (isTblName)
                                tblName = name;
                            lines = mDc.backup(name, mStart, BACKUP_PACKAGE_SIZE);
                            // An empty slice means the table is finished: move to the next table
                            // from row 0 and mark its header for writing.
                            if (lines == null || lines.size() <= 0) {
                                mTblIndex ++;
                                mStart = 0;
                                isTblName = true;
                            } else
                                break;
                        }

                        // The header line is a tab, the table name and a newline; doRestore
                        // recognises a table by that leading tab.
                        if (tblName != null && !tblName.isEmpty()) {
                            tblName = "\t" + tblName + "\n";
                        } else {
                            tblName = "";
                        }
                        if (lines != null && !lines.isEmpty()) {
                            StringBuilder sb = new StringBuilder(tblName);
                            for (String line : lines) {
                                // Each row becomes one line of Base64 ciphertext under the code.
                                sb.append(SEncryption.encryptBase64(line, backupCode));
                                sb.append("\n");
                            }
                            // Advancing by the actual slice size makes the next call read on from
                            // the row after the last one written.
                            mStart += lines.size();

                            try {
                                return sb.toString().getBytes(StandardCharsets.UTF_8);
                            } catch (Exception e) {
                                log("Exception: " + e.getMessage());
                                return null;
                            }
                        }
                        // Reached when the loop ran past the last table, so no lines remain.
                        return null;
                    }
                    return null;
                }
            });
        }
    }

    private String getValidFileName() {
        // Same file name every time: the package name plus .bkp.txt.
        return mHost.getApplicationInfo().packageName + ".bkp.txt";
    }

    private void showBackupCodeError() {
        if (mHost != null) {
            if (mPromptWindow == null)
                mPromptWindow = new SPromptWindow(mHost);
            mPromptWindow.setupButtons(mHost.getString(R.string.slib_ok), SPromptWindow.BUTTON_HIGHLIGHT, "", SPromptWindow.BUTTON_HIGHLIGHT);
            mPromptWindow.setOnWindowClosed(new SOnWindowClosed() {
                @Override
                public void onClosed(int option) {
                }
            });
            mPromptWindow.open(SPromptWindow.TYPE_SIMPLE, mHost.getString(R.string.slib_backup_code_error), mHost.getString(R.string.slib_backup_code_error_note));
        }
    }

    /**
     * Static, so it takes the host and window explicitly; spw must be non-null. With removable,
     * the first button is Clear and leads to confirmation; otherwise it is OK and just closes. The
     * second button copies the saved code to the clipboard.
     */
    private static void showBackupCode(SActivityBase host, boolean removable, SPromptWindow spw) {
        if (host != null) {
            spw.setupButtons(removable ? host.getString(R.string.slib_clear) : host.getString(R.string.slib_ok), SPromptWindow.BUTTON_DIMMED, host.getString(R.string.slib_copy), SPromptWindow.BUTTON_HIGHLIGHT);
            spw.setOnWindowClosed(new SOnWindowClosed() {
                @Override
                public void onClosed(int option) {
                    if (option == SPromptWindow.ANSWER_BUTTON1) {
                        if (removable)
                            confirmClearBackupCode(host, spw);
                    } else if (option == SPromptWindow.ANSWER_BUTTON2) {
                        SText.setClipboard(host, SConfigsBase.getLastBackupCode());
                    }
                }
            });
            String tip = removable ? host.getString(R.string.slib_backup_code_msg) : host.getString(R.string.slib_backup_done);
            // The title is the label with the saved code appended, the same stored code that later
            // packages of a backup read.
            spw.open(SPromptWindow.TYPE_SIMPLE, host.getString(R.string.slib_backup_code) + SConfigsBase.getLastBackupCode(), tip);
        }
    }

    private static void confirmClearBackupCode(SActivityBase host, SPromptWindow spw) {
        if (host != null) {
            spw.setupButtons(host.getString(R.string.slib_ok), SPromptWindow.BUTTON_DIMMED, host.getString(R.string.slib_cancel), SPromptWindow.BUTTON_HIGHLIGHT);
            spw.setOnWindowClosed(new SOnWindowClosed() {
                @Override
                public void onClosed(int option) {
                    if (option == SPromptWindow.ANSWER_BUTTON1) {
                        // Clearing stores an empty code, which also drops the code item from the
                        // next backup menu.
                        SConfigsBase.setLastBackupCode("");
                    }
                }
            });
            spw.open(SPromptWindow.TYPE_SIMPLE, host.getString(R.string.slib_clear_backup_question), null);
        }
    }

    private static void showBackupCodeInputDlg(SActivityBase host, SInputCodeDlg.EventHandler eventHandler) {
        if (host == null)
            return;
        // Input is limited to BACKUP_CODE_LENGTH characters.
        SInputCodeDlg.showDialog(host, host.getString(R.string.slib_input_backup_code), host.getString(R.string.slib_backup_code_hint), BACKUP_CODE_LENGTH, eventHandler);
    }

    private void showRestoreInfo() {
        if (mHost != null) {
            if (mPromptWindow == null)
                mPromptWindow = new SPromptWindow(mHost);
            mPromptWindow.setupButtons(mHost.getString(R.string.slib_continue), SPromptWindow.BUTTON_HIGHLIGHT, "", SPromptWindow.BUTTON_HIGHLIGHT);
            mPromptWindow.setOnWindowClosed(new SOnWindowClosed() {
                @Override
                public void onClosed(int option) {
                    if (option == SPromptWindow.ANSWER_BUTTON1) {
                        restore();
                    }
                }
            });
            mPromptWindow.open(SPromptWindow.TYPE_SIMPLE, mHost.getString(R.string.slib_restore), mHost.getString(R.string.slib_restore_info));
        }
    }

    /**
     * Clears any previous content, then lets SStorage open a file; bytes collect in mCont, and the
     * code is asked for only after the file is closed.
     */
    private void restore() {
        mCont = null;
        mStorage.openFile(DB_RESTORE_FILE_MIME, new SStorage.EventHandler() {
            @Override
            protected byte[] getReadBuffer() {
                log("getReadBuffer");
                return mBuf;
            }

            @Override
            protected void onReadBytes(byte[] buff, int len) {
                log("onReadBytes " + len);
                if (buff != null && len > 0) {
                    int offset = 0;
                    // mCont grows to fit each read: reads of 2048 then 500 bytes give a 2048-byte
                    // array, then a copy of length 2548 with the new bytes placed at offset 2048.
                    if (mCont == null) {
                        mCont = new byte[len];
                    } else {
                        offset = mCont.length;
                        mCont = Arrays.copyOf(mCont, offset + len);
                    }
                    System.arraycopy(buff, 0, mCont, offset, len);
                }
            }

            @Override
            protected void onClosed(SStorage storage) {
                super.onClosed(storage);

                // The code is asked for even when nothing was read; doRestore then reports a code
                // error because mCont is null.
                showBackupCodeInputDlg(mHost, new SInputCodeDlg.EventHandler() {
                    @Override
                    public void onDone(String code) {
                        doRestore(code);
                    }
                });
            }
        });
    }

    /**
     * Parses the file as header lines starting with a tab, each followed by encrypted rows. Each
     * outer pass collects one table, checks how many of its rows decrypted, and replaces that
     * table in mDc with clearAll then restore. Lines before the first header are ignored, and a
     * wrong code or a file without headers ends in showBackupCodeError.
     */
    private void doRestore(String code) {
        if (code == null || code.length() != BACKUP_CODE_LENGTH || mCont == null) {
            showBackupCodeError();
            return;
        }

        String cont = new String(mCont, StandardCharsets.UTF_8);
        // split drops trailing empty strings, so content made only of newlines gives no lines.
        String[] lines = cont.split("\n");

        int progress = 0;
        if (lines.length <= 0) {
            showBackupCodeError();
            return;
        }

        while (progress < lines.length) {
            // Sized for all remaining lines, the most one table can hold; only the first k slots
            // are used.
            String[] arr = new String[lines.length - progress];
            int k = 0;
            String tblName = "";

            int start = 0;
            while (progress < lines.length) {
                log("[" + progress + "] " + lines[progress]);

                if (lines[progress].startsWith("\t")) {
                    // A second header ends this table; progress is not advanced, so the next outer
                    // pass starts on that header.
                    if (!tblName.isEmpty()) {
                        break;
                    }
                    tblName = lines[progress].substring(1);
                    start = progress + 1;
                } else {
                    if (!tblName.isEmpty()) {
                        String res = SEncryption.decryptBase64(lines[progress], code);
                        // Rows that fail to decrypt are skipped and not counted in k.
                        if (res == null) {
                            log("Error at " + progress + " " + code);
                        } else {
                            log("OK at " + progress + " " + k + ": " + res);
                            arr[k] = res;
                            k++;
                        }
                    }
                }
                progress++;
            }

            log("===> k is " + k);

            // Too few lines could be decrypted: the code is taken as wrong
            if (k <= (progress - start) * 10 / 100) {
                showBackupCodeError();
                return;
            }

            log("===> table is " + tblName);
            log("=============");

            if (!tblName.isEmpty()) {
                String[] arrRes = new String[k];
                System.arraycopy(arr, 0, arrRes, 0,  k);

                log("arrRes: " + arrRes.length);
                if (mDc != null) {
                    // The table is emptied before inserting, so restore replaces its rows rather
                    // than merging them.
                    mDc.clearAll(tblName);
                    mDc.restore(tblName, arrRes);
                }
            }
        }

        showRestoreDone();
    }

    /**
     * Closing this prompt by any button triggers onRestoreDone.
     */
    private void showRestoreDone() {
        if (mHost != null) {
            if (mPromptWindow == null) {
                mPromptWindow = new SPromptWindow(mHost);
            }
            mPromptWindow.setupButtons(mHost.getString(R.string.slib_ok), SPromptWindow.BUTTON_HIGHLIGHT, "", SPromptWindow.BUTTON_HIGHLIGHT);
            mPromptWindow.setOnWindowClosed(new SOnWindowClosed() {
                @Override
                public void onClosed(int option) {
                    if (mEventHandler != null) {
                        mEventHandler.onRestoreDone(mHost);
                    }
                }
            });
            mPromptWindow.open(SPromptWindow.TYPE_SIMPLE, mHost.getString(R.string.slib_restore_done), null);
        }
    }

    private void migratePics() {
    }

    /**
     * Passes every callback on to SStorage.EventHandler unchanged; backup subclasses it to add
     * getWriteBytes and its own onClosed.
     */
    private static class FileEventHandler extends SStorage.EventHandler {
        @Override
        protected void onOpened(SStorage storage, Uri uri) {
            super.onOpened(storage, uri);
        }

        @Override
        protected void onClosed(SStorage storage) {
            super.onClosed(storage);
        }

        @Override
        protected void onError(SStorage storage, Uri uri) {
            super.onError(storage, uri);
        }
    }
}
