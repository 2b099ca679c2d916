package com.example.ccchatlibrary.net;

/**
 * The result of one request, called on the main looper of the context that sent it.
 */
public interface OKHttpStatusListener {

    /**
     * 请求失败
     *
     * @param code     the HTTP status, or -1 when no response came
     * @param errorMsg the response body, or the reason when it is empty
     */
    void onFailed(int code, String errorMsg);

    /**
     * 请求成功
     *
     * @param result the body of a 2xx response
     */
    void onSuccessed(String result);
}
