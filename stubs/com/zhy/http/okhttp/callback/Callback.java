// Stand-in for the okhttputils wrapper library (not served by Maven Central): result callback.
// parseNetworkResponse runs on the network thread; onError and onResponse run on the main thread.
package com.zhy.http.okhttp.callback;

import okhttp3.Call;
import okhttp3.Response;

public abstract class Callback<T> {

    /** Turns a successful response into the result; called off the main thread. */
    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(T response, int id);
}
