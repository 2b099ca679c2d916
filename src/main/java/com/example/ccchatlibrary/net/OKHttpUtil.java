/*
 * Builds an OkHttp request from OKHttpOptions and sends it without blocking. Its outcome is posted
 * through a Handler on the context's main looper, so the listener is called there and not on
 * OkHttp's threads.
 */
package com.example.ccchatlibrary.net;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends requests asynchronously on one shared OkHttpClient and hands each result to the listener
 * on the context's main looper.
 */
public final class OKHttpUtil {

    /**
     * One client for all calls, so connections and threads are pooled.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private OKHttpUtil() {
    }

    public static void accessNetwork(Context context, OKHttpOptions options, final OKHttpStatusListener listener) {
        final Handler handler = new Handler(context.getMainLooper());
        Request.Builder request = new Request.Builder();
        if (options.method == 1) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, Object> param : options.params.entrySet()) {
                // Values go out as text via String.valueOf, so a null value is sent as "null".
                form.add(param.getKey(), String.valueOf(param.getValue()));
            }
            request.url(options.url).post(form.build());
        } else {
            // HttpUrl.get throws IllegalArgumentException on a malformed URL, here on the caller's
            // thread before anything is sent.
            HttpUrl.Builder url = HttpUrl.get(options.url).newBuilder();
            for (Map.Entry<String, Object> param : options.params.entrySet()) {
                url.addQueryParameter(param.getKey(), String.valueOf(param.getValue()));
            }
            request.url(url.build());
        }
        CLIENT.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // -1 marks a call that got no response at all, such as a refused connection.
                handler.post(() -> listener.onFailed(-1, e.toString()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (Response r = response) {
                    final int code = r.code();
                    // The body is read here on the network thread while the response is still
                    // open; the try block closes it afterwards.
                    final String body = r.body().string();
                    if (r.isSuccessful()) {
                        handler.post(() -> listener.onSuccessed(body));
                    } else {
                        // An error with an empty body reports the status message instead; for
                        // example, a 404 with no body gives its reason phrase.
                        handler.post(() -> listener.onFailed(code, body.isEmpty() ? r.message() : body));
                    }
                }
            }
        });
    }
}
