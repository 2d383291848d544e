/*
 * Base for ESB socket clients: subclasses supply the blocking sendRequest, and this class runs it
 * off the caller's thread. Each shorter sendRequestAsync overload funnels into the three-argument
 * one, passing null for the callback or pool it omits. init runs after construction and creates
 * the default pool that destroy shuts down. Both are lifecycle hooks, so a client whose init never
 * runs keeps a null pool and falls back to one new thread per request.
 */
package com.cytetor.esb;

import com.cytetor.common.exception.UnifySocketException;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ESB请求客户端抽象实现类
 *
 */

public abstract class AbstractSocketClient implements ISocketClient {
    private static Logger logger = LoggerFactory.getLogger(AbstractSocketClient.class);

    protected ExecutorService defaultThreadPool;

    /**
     * 启动默认线程池
     */
    @PostConstruct
    public void init() {
        /**异步发送请求的线程池中的线程数*/
        defaultThreadPool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        logger.info("SocketClient客户端线程池已启动");
    }

    /**
     * 停止默认线程池
     */
    @PreDestroy
    public void destroy() {
        // shutdownNow interrupts running requests and drops queued ones that have not started, so
        // those never reach a callback.
        defaultThreadPool.shutdownNow();
        logger.info("SocketClient客户端线程池已停止");
    }

    /**
     * 从输入流读取指定长度的字节（流结束时提前返回）
     *
     * @param is
     * @param length
     * @throws IOException
     */
    protected byte[] readBytes(InputStream is, int length) throws IOException {
        byte[] array = new byte[length];
        int currentIndex = 0;
        int count = 0;
        do {
            // read may return fewer bytes than asked, so the loop keeps filling from the current
            // offset until the array is full or the stream ends; on an early end the untouched
            // tail stays zero.
            count = is.read(array, currentIndex, array.length - currentIndex);
            currentIndex += count;
        } while (currentIndex < array.length && count != -1);
        return array;
    }

    /**
     * 发送请求的实现方法
     *
     * @param param
     * @return
     */
    public abstract SocketParam sendRequest(SocketParam param);

    /**
     * 异步发送请求（无回调）
     *
     * @param param
     */
    public void sendRequestAsync(SocketParam param) {
        sendRequestAsync(param, null, null);
    }


    /**
     * 异步发送请求（有回调）
     *
     * @param param 报文参数
     */
    public void sendRequestAsync(SocketParam param, ISocketClientCallBack<SocketParam, UnifySocketException> callback) {
        sendRequestAsync(param, callback, null);
    }


    /**
     * 异步发送请求（无回调、指定线程池）
     *
     * @param param
     * @param threadPool 线程池
     */
    public void sendRequestAsync(SocketParam param, ExecutorService threadPool) {
        sendRequestAsync(param, null, threadPool);
    }


    /**
     * 异步发送请求（有回调、指定线程池）
     *
     * @param param      报文参数
     * @param threadPool 线程池
     */
    public void sendRequestAsync(final SocketParam param,
                                 final ISocketClientCallBack<SocketParam, UnifySocketException> callback, ExecutorService threadPool) {
        Runnable task = new Runnable() {
            public void run() {
                try {
                    SocketParam response = sendRequest(param);
                    // With no callback, both the response and any failure are discarded.
                    if (callback != null) {
                        callback.onSuccess(response);
                    }
                } catch (UnifySocketException exp) {
                    if (callback != null) {
                        callback.onFaill(exp);
                    }
                } catch (Exception e) {
                    // Other exceptions are wrapped so the callback always receives a
                    // UnifySocketException.
                    if (callback != null) {
                        callback.onFaill(new UnifySocketException("Socket请求执行失败", e));
                    }
                }
            }
        };


        // Pool choice: the explicit argument first, then the default pool from init, else a fresh
        // thread.
        if (threadPool != null) {
            threadPool.execute(task);
        } else if (defaultThreadPool != null) {
            defaultThreadPool.execute(task);
        } else {
            new Thread(task).start();
        }
    }
}
