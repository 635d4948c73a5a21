/*
 * Wraps a fixed set of server calls for per-user data sync and a like toggle. Each call posts a
 * form built from the stored account id and token, the group id and the package name through the
 * activity's SHttpApi. getParseClass names the response class, and onDone casts the parsed
 * response to it. sync reports an epoch and total for a table, pull fetches records by epoch and
 * range, and push uploads records and returns an epoch. Results reach callers through the small
 * handler interfaces, with 0 or null passed when a request fails.
 */
package com.velsadex.slib.platform;

import android.os.Looper;

import com.google.gson.Gson;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SUserAcc;
import com.velsadex.slib.login.SLoginActivity;
import com.velsadex.slib.utils.SHttpApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("unused")
public class SApiBase {
    /**
     * One uploaded record as Gson serializes it in push: the record id, its flag and the record's
     * own encoded JSON.
     */
    private class PushItem {
        int rid;
        String flag;
        String json;
    }

    /**
     * Response of userData/push; body.epoch goes to UserDataPushRespHandler, or 0 when body is
     * missing.
     */
    private class ApiUserDataPush extends SHttpApi.Resp {
        class _Body {
            int epoch;
        }

        _Body body;
    }

    public interface UserDataPushRespHandler {
        void respHandler(int epoch);
    }

    /**
     * Response of userData/pull, whose body is an array of rows; only item_json of each row is
     * read, and it is decoded into the caller's record at the same index.
     */
    private class ApiUserPullSync extends SHttpApi.Resp {
        class Item {
            int usr_id;
            String db_name;
            String flag;
            int rid;
            int epoch;
            String item_json;
        }

        Item[] body;
    }

    /**
     * getRecordArray is called with the number of rows returned. It must give an array at least
     * that long whose elements are all non-null, since pull calls decode on each element and
     * stores the result back in place.
     */
    public interface UserDataPullRespHandler {
        void respHandler(SRecord[] result);
        SRecord[] getRecordArray(int amount);
    }

    /**
     * Response of userData/sync; epoch and total are passed on together, both 0 when body is
     * missing.
     */
    private class ApiUserDataSync extends SHttpApi.Resp {
        class _Body {
            int epoch;
            int total;
        }

        _Body body;
    }

    public interface UserDataSyncRespHandler {
        void respHandler(int epoch, int total);
    }

    private class ApiGetTimestamp extends SHttpApi.Resp {
        class _Body {
            int timestamp;
        }

        _Body body;
    }

    public interface TimestampRespHandler {
        void respHandler(int timestamp);
    }

    private static final boolean DEBUG = false;
    private static final String TAG = "SApiBase";

    /**
     * Taken from the activity; stays null when the constructor gets a null activity, and then
     * every request method returns at once without posting.
     */
    protected SHttpApi httpApi;

    /**
     * Passed to every post call; only the two-argument constructor sets it, otherwise it stays
     * null.
     */
    private Looper mLooper;

    protected String gid;
    protected String pkg;

    /**
     * Reloaded at the start of each request, so id and token are read at call time rather than at
     * construction.
     */
    protected SUserAcc userAcc = new SUserAcc();

    private static void log(String cont) {
    }

    public SApiBase(SActivityBase activity) {
        if (activity != null) {
            this.httpApi = activity.httpApi;
            this.gid = SAppInfo.getGroupId(activity);
            this.pkg = activity.getApplicationInfo().packageName;
        }
    }

    public SApiBase(SActivityBase activity, Looper l) {
        if (activity != null) {
            this.httpApi = activity.httpApi;
            this.gid = SAppInfo.getGroupId(activity);
            this.pkg = activity.getApplicationInfo().packageName;
        }
        this.mLooper = l;
    }

    /**
     * Calls handler with the server timestamp, or 0 when the body is missing or the request fails;
     * if onDone receives a null response the handler is not called at all.
     */
    public void getTimestamp(TimestampRespHandler handler) {
        if (httpApi == null)
            return;

        userAcc.load();

        HashMap<String, String> params = new HashMap<>();
        params.put("id", "" + userAcc.id);
        params.put("token", userAcc.token);
        params.put("gid", gid);
        params.put("pkg", pkg);

        httpApi.post("userData/timestamp", params, null, mLooper, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return ApiGetTimestamp.class;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
                if (resp != null) {
                    ApiGetTimestamp res = (ApiGetTimestamp) resp;
                    int timestamp = 0;
                    if (res.body != null) {
                        timestamp = res.body.timestamp;
                    }
                    if (handler != null) {
                        handler.respHandler(timestamp);
                    }
                }
            }

            @Override
            public void onError(int err, String msg) {
                log("onError err " + err + " " + msg);
                if (handler != null) {
                    handler.respHandler(0);
                }
            }
        });
    }

    /**
     * Sends the epoch the caller has already synced for table db and reports the server's epoch
     * and total, with (0, 0) on failure or a missing body.
     */
    public void sync(final String db, int syncedEpoch, UserDataSyncRespHandler handler) {
        if (httpApi == null)
            return;

        userAcc.load();

        HashMap<String, String> params = new HashMap<>();
        params.put("id", "" + userAcc.id);
        params.put("token", userAcc.token);
        params.put("gid", gid);
        params.put("pkg", pkg);
        params.put("db_name", db);
        params.put("epoch", "" + syncedEpoch);

        httpApi.post("userData/sync", params, null, mLooper, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return ApiUserDataSync.class;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
                if (resp != null) {
                    ApiUserDataSync res = (ApiUserDataSync) resp;
                    int epoch = 0, total = 0;
                    if (res.body != null) {
                        epoch = res.body.epoch;
                        total = res.body.total;
                    }
                    if (handler != null) {
                        handler.respHandler(epoch, total);
                    }
                }
            }

            @Override
            public void onError(int err, String msg) {
                log("onError err " + err + " " + msg);
                if (handler != null) {
                    handler.respHandler(0, 0);
                }
            }
        });
    }
    /**
     * Requests up to total rows of db from offset start for the given epoch. With a non-empty body
     * the handler first supplies the record array, then gets it back filled. An empty or missing
     * body calls no handler, and a failed request calls respHandler(null).
     */
    public void pull(final String db, int epoch, int start, int total, UserDataPullRespHandler handler) {
        if (httpApi == null)
            return;

        userAcc.load();

        HashMap<String, String> params = new HashMap<>();
        params.put("id", "" + userAcc.id);
        params.put("token", userAcc.token);
        params.put("gid", gid);
        params.put("pkg", pkg);
        params.put("db_name", db);
        params.put("epoch", "" + epoch);
        params.put("start", "" + start);
        params.put("total", "" + total);

        httpApi.post("userData/pull", params, null, mLooper, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return ApiUserPullSync.class;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
                if (resp != null) {
                    ApiUserPullSync res = (ApiUserPullSync) resp;
                    if (res.body != null && res.body.length > 0) {
                        if (handler != null) {
                            SRecord[] records = handler.getRecordArray(res.body.length);
                            for (int i = 0; i < res.body.length; i++) {
                                ApiUserPullSync.Item item = res.body[i];
                                // decode's return value replaces the element, so the caller's
                                // array ends up holding whatever decode returns for that row.
                                records[i] = records[i].decode(item.item_json);
                            }
                            handler.respHandler(records);
                        }
                    }
                }
            }

            @Override
            public void onError(int err, String msg) {
                log("onError err " + err + " " + msg);
                if (handler != null) {
                    handler.respHandler(null);
                }
            }
        });
    }

    /**
     * Returns without posting when records is null or empty. Null entries are skipped, so a list
     * holding only nulls still posts an empty JSON array.
     */
    public void push(final String db, List<SRecord> records, UserDataPushRespHandler handler) {
        if (httpApi == null || records == null || records.size() <= 0)
            return;

        List<PushItem> items = new ArrayList<>();
        for (SRecord record : records) {
            if (record == null)
                continue;

            PushItem item = new PushItem();
            item.rid = record.id;
            item.flag = record.flag;
            item.json = record.encode();
            items.add(item);
        }

        Gson gson = new Gson();

        userAcc.load();

        HashMap<String, String> params = new HashMap<>();
        params.put("id", "" + userAcc.id);
        params.put("token", userAcc.token);
        params.put("gid", gid);
        params.put("pkg", pkg);
        params.put("db_name", db);
        // The list travels as one JSON array string, one object per PushItem with rid, flag and
        // json keys.
        params.put("list", gson.toJson(items.toArray()));

        httpApi.post("userData/push", params, null, mLooper, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                return ApiUserDataPush.class;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
                if (resp != null) {
                    ApiUserDataPush res = (ApiUserDataPush) resp;
                    int epoch = 0;
                    if (res.body != null) {
                        epoch = res.body.epoch;
                    }
                    if (handler != null) {
                        handler.respHandler(epoch);
                    }
                }
            }

            @Override
            public void onError(int err, String msg) {
                log("onError err " + err + " " + msg);
                if (handler != null) {
                    handler.respHandler(0);
                }
            }
        });
    }

    /**
     * Requires a logged-in user: with id 0 it opens the login screen for host and returns false,
     * leaving today unchanged.
     */
    public boolean todayToggleLike(SActivityBase host, SToday today) {
        if (httpApi == null || today == null)
            return false;

        userAcc.load();

        if (userAcc.id == 0) {
            SLoginActivity.startActivityForResult(host);
            return false;
        }

        // The like state is flipped locally before the request is sent and is not reverted when
        // the request fails, so today shows the new state at once.
        today.liked = !today.liked;

        HashMap<String, String> params = new HashMap<>();
        params.put("id", "" + userAcc.id);
        params.put("token", userAcc.token);
        params.put("gid", gid);
        params.put("pkg", pkg);
        params.put("nid", "" + today.id);
        // Sent as the text true or false, taken from the value already flipped above.
        params.put("like", "" + today.liked);

        httpApi.post("todays/like", params, null, mLooper, new SHttpApi.Callback() {
            @Override
            public Class<?> getParseClass() {
                // No response class is given, and both callbacks only log, so the server's answer
                // has no effect.
                return null;
            }

            @Override
            public void onDone(SHttpApi.Resp resp) {
                log("onDone resp ");
            }

            @Override
            public void onError(int err, String msg) {
                log("onError err " + err + " " + msg);
            }
        });
        // true means the request was posted, not that the server accepted it.
        return true;
    }
}
