package com.cytetor.esb;

/**
 *  ESB异步请求回调接口（F：失败对象，T：成功对象）
 *
 */
public interface ISocketClientCallBack<T, F> {

    /**
     * 成功时进行的回调
     *
     * @param response
     */
    void onSuccess(T response);


    /**
     * 失败时进行的回调
     *
     * @param fail
     */
    void onFaill(F fail);
}
