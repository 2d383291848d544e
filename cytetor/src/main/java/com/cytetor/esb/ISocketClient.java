package com.cytetor.esb;

import com.cytetor.common.exception.UnifySocketException;

import java.util.concurrent.ExecutorService;

/**
 *  ESB请求客户端接口
 *
 */
public interface ISocketClient {
	
    /**
     * 同步发送请求(默认配置客户端)
     *
     * @param param
     * @return
     */
    SocketParam sendRequest(SocketParam param);

    /**
     * 异步发送请求（无回调）
     *
     * @param param
     */
    void sendRequestAsync(SocketParam param);

    /**
     * 异步发送请求（有回调）
     *
     * @param param 报文参数
     */
    void sendRequestAsync(SocketParam param, ISocketClientCallBack<SocketParam, UnifySocketException> callback);

    /**
     * 异步发送请求（无回调、指定线程池）
     *
     * @param param
     * @param threadPool 线程池
     */
    void sendRequestAsync(SocketParam param, ExecutorService threadPool);

    /**
     * 异步发送请求（有回调、指定线程池）
     *
     * @param param      报文参数
     * @param threadPool 线程池
     */
    void sendRequestAsync(final SocketParam param,
                          final ISocketClientCallBack<SocketParam, UnifySocketException> callback, ExecutorService threadPool);
}
