// Stand-in for the okhttputils wrapper library (not served by Maven Central): builder of a GET
// request; only url() and build() are provided.
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

public class GetBuilder {

    private String url;

    public GetBuilder url(String url) {
        this.url = url;
        return this;
    }

    public RequestCall build() {
        return new RequestCall(url, 0);
    }
}
