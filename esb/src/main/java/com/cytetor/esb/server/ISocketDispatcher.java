package com.cytetor.esb.server;

import com.cytetor.esb.SocketParam;

/**
 * socket服务分发器
 */
public interface ISocketDispatcher {
    /**
     * 分发Socket请求
     */
    SocketParam execute(String controllerType, String actionCode, SocketParam param);
}
