/*
 * Sends form or multipart POST requests through OkHttp and hands each JSON reply to a Callback on
 * a Looper thread. post builds the body, enqueues the call on a client that accepts only listed
 * HTTPS hostnames, and turns every outcome (network failure, body read error, missing body or
 * server reply) into a JSON string sent as a Message to ApiRespHandler. The handler parses that
 * string into the callback's Resp subclass and routes code 0 to onDone and any other code, or an
 * unparseable reply, to onError. getErrorMsgRes maps error codes to string resources, and
 * serverUrl lets a system property redirect the base URL.
 */
package com.velsadex.slib.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.gson.Gson;
import com.velsadex.slib.R;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class SHttpApi {

    private static final String TAG = "SHttpApi";
    private static final boolean DEBUG = false;

    /**
     * Negative codes are produced locally: -1 for a failed call or a failed body read, -2 when the
     * reply cannot be parsed.
     */
    public static final int ERR_NETWORK_FAILURE = -1;
    public static final int ERR_RESPONSE_PARSE_ERROR = -2;
    public static final int ERR_RESULT_ERROR = -3;
    /**
     * Codes from 100000 up are compared with the code field of a parsed reply; ERR_UNKNOWN_ERROR
     * is also produced locally when a response has no body.
     */
    public static final int ERR_UNKNOWN_ERROR = 100000;
    public static final int ERR_REQUEST_FORMAT_ERROR = 100001;
    public static final int ERR_REQUEST_PARAM_ERROR = 100002;
    public static final int ERR_DATA_DO_NOT_EXIST = 100003;
    public static final int ERR_OPERATION_FAILED = 100004;
    public static final int ERR_UPLOAD_FAILED = 100005;
    public static final int ERR_DATA_ALREADY_EXIST = 100006;
    public static final int ERR_ACCESS_DENIED = 100007;
    public static final int ERR_FILE_IS_INVALID = 100008;
    public static final int ERR_FILE_TOO_BIG = 100009;

    public static final int ERR_TRY_AGAIN_LATER = 200001;
    public static final int ERR_VERIFY_CODE_EXPIRED = 200002;
    public static final int ERR_WRONG_VERIFY_CODE = 200003;
    public static final int ERR_ACCOUNT_ALREADY_EXISTS = 200004;
    public static final int ERR_AUTH_FAILED = 200005;
    public static final int ERR_ACCOUNT_NOT_EXIST = 200006;

    /**
     * Each post prefixes this to its request path by plain concatenation, so the slash between
     * them must come from one of the two strings.
     */
    private String mUrlBase;
    /**
     * Exact, case-sensitive names; an HTTPS call to any other host fails and reaches onError with
     * ERR_NETWORK_FAILURE.
     */
    private static final String[] VALID_HOSTNAMES = {"www.vendor.example", "api.vendor.example"};

    public static void init() {
    }

    private static void log(String cont) {
        if (DEBUG) SLog.d(TAG, cont);
    }

    /**
     * The override is applied once here, so a later change to the slib.server property does not
     * affect an existing instance.
     */
    public SHttpApi (String urlBase) {
        mUrlBase = serverUrl(urlBase);
    }

    /**
     * With the system property slib.server set (e.g. "http://127.0.0.1:8080/"), the scheme, host
     * and port of url are replaced by it and the path is kept. Unset, url is returned unchanged.
     */
    public static String serverUrl(String url) {
        String server = System.getProperty("slib.server");
        if (server == null || server.isEmpty() || url == null) return url;
        int hostStart = url.indexOf("://");
        int pathStart = url.indexOf('/', hostStart < 0 ? 0 : hostStart + 3);
        return server.replaceAll("/+$", "") + (pathStart < 0 ? "/" : url.substring(pathStart));
    }

    /**
     * code 0 means success; any other value goes to onError together with error, or an empty
     * string when error is absent.
     */
    public abstract static class Resp {
        int code;
        String error;
    }

    /**
     * getParseClass picks the Resp subclass a reply is parsed into; null falls back to ApiResp,
     * and a class that is not a Resp makes the cast fail, so onError gets
     * ERR_RESPONSE_PARSE_ERROR.
     */
    public interface Callback {
        void onDone(Resp resp);

        void onError(int errorCode, String errorMsg);

        Class<?> getParseClass();
    }

    public void post(String req, Map<String, String> params, Callback callback) {
        post(req, params, null, null, callback);
    }

    public void post(String req, Map<String, String> params, String filePath, Callback callback) {
        post(req, params, filePath, null, callback);
    }

    /**
     * Builds the body, enqueues the call and returns at once; each of OkHttp's two outcomes sends
     * one message, which leads to at most one callback method.
     */
    public void post(final String req, Map<String, String> params,
                     String filePath, Looper looper, final Callback callback) {
        final ApiRespHandler handler;
        // Handler() binds to the calling thread's Looper, so without looper this must run on a
        // thread that has one, and callbacks come back on that thread.
        if (looper != null) {
            handler = new ApiRespHandler(callback, looper);
        } else {
            handler = new ApiRespHandler(callback);
        }

        File file = null;
        if (filePath != null) {
            file = new File(filePath);
        }

        RequestBody requestBody;

        // A null filePath or a missing file falls back to a url-encoded form; only an existing
        // file switches to multipart. Entries with a null key or value are dropped in both
        // branches.
        if (null == file || !file.exists()) {
            FormBody.Builder formBuilder = new FormBody.Builder();
            if (params != null) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    String key = param.getKey();
                    String value = param.getValue();
                    if (key != null && value != null) {
                        formBuilder.add(key, value);
                    }
                }
            }
            requestBody = formBuilder.build();
        } else {
            MultipartBody.Builder builder = new MultipartBody.Builder();
            if (params != null) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    String key = param.getKey();
                    String value = param.getValue();
                    if (key != null && value != null) {
                        builder.addFormDataPart(key, value);
                    }
                }
            }
            // The file goes after the text parts, under the part name "file", with its own name as
            // filename.
            RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);
            builder.addFormDataPart("file", file.getName(), fileBody);
            requestBody = builder.setType(MultipartBody.FORM).build();
        }
        // Request.Builder.url throws IllegalArgumentException when the joined string is not an
        // http or https URL, and that throw leaves post without any callback.
        final Request request = new Request.Builder().url(mUrlBase + req).post(requestBody).build();

        // Creating an OkHttpClient instance with custom timeout
        final OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)       // limit connection to 10 s
                .readTimeout(30, TimeUnit.SECONDS)          // limit response read to 30 seconds
                .writeTimeout(30, TimeUnit.SECONDS)         // limit request to 30 seconds
                .hostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        log("hostname: " + hostname);
                        // Only allowed hosts, and the certificate must still match the host
                        return validHostName(hostname)
                                && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }
                })
                .build();

        // OkHttp runs these callbacks on its own worker thread, so results go to the handler as
        // messages instead of calling the Callback directly.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                log("onFailure: " + e.getMessage());
                // The failure takes the shape of a server reply so it follows the handler's
                // parsing path; toJson quotes and escapes the message, and String.valueOf turns a
                // null message into "null".
                String json = "{code:" + ERR_NETWORK_FAILURE + ",error:"
                        + new Gson().toJson(String.valueOf(e.getMessage())) + "}";
                Message msg = handler.obtainMessage(0, json);
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                log(response.protocol() + " " + response.code() + " " + response.message());
                Headers headers = response.headers();

                for (int i = 0; i < headers.size(); i++) {
                    log(headers.name(i) + ":" + headers.value(i));
                }

                String json;
                // HTTP status is not checked: any body, even from an error status, is passed on as
                // is, and only its code field decides success.
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    try {
                        json = responseBody.string();
                    } catch (IOException e) {
                        json = "{code:" + ERR_NETWORK_FAILURE + ",error:"
                                + new Gson().toJson(String.valueOf(e.getMessage())) + "}";
                    }
                    log("onResponse: " + json);
                } else {
                    // A missing body reports ERR_UNKNOWN_ERROR with an empty message.
                    json = "{code:" + SHttpApi.ERR_UNKNOWN_ERROR + ",error:\"\"}";
                }
                Message msg = handler.obtainMessage(0, json);
                handler.sendMessage(msg);

                if (null != responseBody) {
                    responseBody.close();
                }
                response.close();
            }
        });
    }

    private static boolean validHostName(String hostname) {
        if (hostname != null){
            for (int i = 0; i < VALID_HOSTNAMES.length; i++) {
                if (hostname.equals(VALID_HOSTNAMES[i])) return true;
            }
        }
        return false;
    }

    /**
     * Codes without a case, among them ERR_FILE_TOO_BIG and the negative local codes, give 0, so
     * callers must check for 0 before resolving the resource.
     */
    public static int getErrorMsgRes(int errCode) {
        int resId = 0;
        switch (errCode) {
            case SHttpApi.ERR_UNKNOWN_ERROR:
                resId = R.string.slib_err_100000;
                break;
            case SHttpApi.ERR_REQUEST_FORMAT_ERROR:
                resId = R.string.slib_err_100001;
                break;
            case SHttpApi.ERR_REQUEST_PARAM_ERROR:
                resId = R.string.slib_err_100002;
                break;
            case SHttpApi.ERR_DATA_DO_NOT_EXIST:
                resId = R.string.slib_err_100003;
                break;
            case SHttpApi.ERR_OPERATION_FAILED:
                resId = R.string.slib_err_100004;
                break;
            case SHttpApi.ERR_UPLOAD_FAILED:
                resId = R.string.slib_err_100005;
                break;
            case SHttpApi.ERR_DATA_ALREADY_EXIST:
                resId = R.string.slib_err_100006;
                break;
            case SHttpApi.ERR_ACCESS_DENIED:
                resId = R.string.slib_err_100007;
                break;
            case SHttpApi.ERR_FILE_IS_INVALID:
                resId = R.string.slib_err_100008;
                break;
            case SHttpApi.ERR_TRY_AGAIN_LATER:
                resId = R.string.slib_err_200001;
                break;
            case SHttpApi.ERR_VERIFY_CODE_EXPIRED:
                resId = R.string.slib_err_200002;
                break;
            case SHttpApi.ERR_WRONG_VERIFY_CODE:
                resId = R.string.slib_err_200003;
                break;
            case SHttpApi.ERR_ACCOUNT_ALREADY_EXISTS:
                resId = R.string.slib_err_200004;
                break;
            case SHttpApi.ERR_AUTH_FAILED:
                resId = R.string.slib_err_200005;
                break;
            case SHttpApi.ERR_ACCOUNT_NOT_EXIST:
                resId = R.string.slib_err_200006;
                break;
            default:
        }

        return resId;
    }

    /**
     * Moves results from OkHttp's thread to the Looper thread; each message's obj is a JSON string
     * from post. With a null mCallback replies are parsed and then dropped.
     */
    private static class ApiRespHandler extends Handler {
        SHttpApi.Callback mCallback;
        ApiRespHandler(SHttpApi.Callback callback) {
            mCallback = callback;
        }

        ApiRespHandler(SHttpApi.Callback callback, Looper looper) {
            super(looper);
            mCallback = callback;
        }

        @Override
        public void handleMessage(Message msg) {
            final String json = (String) msg.obj;
            log("json: " + json);
            if (null == json) return;

            Gson gson = new Gson();
            SHttpApi.Resp response = null;
            try {
                Class<?> parseClass = null;
                if (mCallback != null) {
                    parseClass = mCallback.getParseClass();
                }
                if (parseClass == null) {
                    parseClass = SHttpApi.ApiResp.class;
                }
                // fromJson returns null for empty input and throws for malformed JSON, and the
                // cast throws for a non-Resp class; every case leaves response null.
                response = (SHttpApi.Resp) gson.fromJson(json, parseClass);
            } catch (Exception e) {
                log("Exception: " + e.getMessage());
            }

            if (null == response) {
                if (null != mCallback) {
                    mCallback.onError(SHttpApi.ERR_RESPONSE_PARSE_ERROR, "");
                }
            } else {
                // Example: {"code":100003,"error":"x"} calls onError(100003, "x") and {"code":0}
                // calls onDone; a reply with no code field keeps the int default 0 and also counts
                // as success.
                if (0 == response.code) {
                    if (null != mCallback) {
                        mCallback.onDone(response);
                    }
                } else if (null != mCallback) {
                    String error = "";
                    if (response.error != null) {
                        error = response.error;
                    }
                    mCallback.onError(response.code, error);
                }
            }
        }
    }

    /**
     * Default parse target when the callback names none; body takes whatever JSON value the
     * reply's body field holds.
     */
    private class ApiResp extends SHttpApi.Resp {
        public Object body;
    }
}
