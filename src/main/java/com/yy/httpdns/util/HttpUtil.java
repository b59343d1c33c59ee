/*
 * Runs blocking GET requests through one shared OkHttpClient, so the calls reuse its connection
 * pool; callers get the open Response and must close it.
 */
package com.yy.httpdns.util;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpUtil {

    private static final OkHttpClient client = new OkHttpClient();

    /**
     * 同步GET请求，在调用线程上阻塞直到响应头返回。
     */
    public static Response syncGet(String url) throws IOException {
        Request request = new Request.Builder().url(url).get().build();
        return client.newCall(request).execute();
    }
}
