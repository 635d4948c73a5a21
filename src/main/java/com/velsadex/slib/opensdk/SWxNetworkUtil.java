package com.velsadex.slib.opensdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * GETs a WeChat API url off the main thread and hands the reply body to the handler as message
 * what = flag with data "result". A failed request sends nothing.
 */
class SWxNetworkUtil {
    static void sendWxAPI(final Handler handler, String url, final int flag) {
        new OkHttpClient().newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Message msg = Message.obtain(handler, flag);
                Bundle data = new Bundle();
                data.putString("result", response.body().string());
                msg.setData(data);
                msg.sendToTarget();
            }
        });
    }
}
