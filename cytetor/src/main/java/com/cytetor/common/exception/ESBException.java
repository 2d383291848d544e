/*
 * Carries a failed ESB response as an exception. The ESB's own error code, the service code and
 * scene, and the request parameters are kept for callers, while the message goes to the parent.
 */
package com.cytetor.common.exception;

import com.cytetor.esb.SocketParam;

/**
 * ESB请求异常
 *
 */
public class ESBException extends UnifyException {
    private static final long serialVersionUID = 1L;
    //服务代码
    private String serviceCode;
    //交易场景
    private String serviceScene;
    //错误码
    private String esbErrorCode;
    //请求参数
    private SocketParam param;


    public ESBException(String esbErrorCode, String esbErrorMsg, String serviceCode, String serviceScene, SocketParam param) {
        // The parent always receives BUSINESS_FAILD, so the ESB-specific code survives only in
        // esbErrorCode.
        super(UnifyErrorCode.BUSINESS_FAILD, esbErrorMsg);
        this.serviceCode = serviceCode;
        this.serviceScene = serviceScene;
        this.esbErrorCode = esbErrorCode;
        this.param = param;
    }

    public SocketParam getSocketParam(){
        return param;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public String getServiceScene() {
        return serviceScene;
    }

    public String getEsbErrorCode() {
        return esbErrorCode;
    }
}
