// Stand-in for the okhttputils wrapper library (not served by Maven Central): sends the GET
// request with okhttp3 (enqueue) and reports to the Callback on the main thread. A non-2xx
// response is reported as an error.
package com.zhy.http.okhttp.request;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Unlike the okhttputils RequestCall, this stub calls no onBefore, onAfter or inProgress hooks on
 * the callback: it reports only onError or onResponse, both posted to the main thread.
 */
public class RequestCall {

    private final String url;
    private final int id;

    public RequestCall(String url, int id) {
        this.url = url;
        this.id = id;
    }

    public <T> void execute(final Callback<T> callback) {
        Request request;
        try {
            request = new Request.Builder().url(url).get().build();
        } catch (IllegalArgumentException | NullPointerException e) {
            // missing or malformed url
            postError(callback, null, e);
            return;
        }
        OkHttpUtils.getOkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postError(callback, call, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    final T result = callback.parseNetworkResponse(response, id);
                    OkHttpUtils.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(result, id);
                        }
                    });
                } catch (Exception e) {
                    postError(callback, call, e);
                } finally {
                    response.close();
                }
            }
        });
    }

    private void postError(final Callback<?> callback, final Call call, final Exception e) {
        OkHttpUtils.runOnMain(new Runnable() {
            @Override
            public void run() {
                callback.onError(call, e, id);
            }
        });
    }
}
