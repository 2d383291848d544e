/*
 * Handles each decoded ESBMessage by passing its service code and scene to the ISocketDispatcher.
 * A dispatch failure, or a missing routing field, becomes an error reply built from the request.
 * Before the reply is written, the date, time and supplier sequence number are stamped into
 * SYS_HEAD. When clientAutoClose is set, the connection closes after the write; any exception
 * reaching this handler is logged and the channel is closed.
 */
package com.cytetor.esb.server;

import com.cytetor.common.exception.UnifyErrorCode;
import com.cytetor.common.exception.UnifyException;
import com.cytetor.common.util.Convert;
import com.cytetor.common.util.StringUtil;
import com.cytetor.esb.SocketParam;
import com.cytetor.esb.coder.ESBMessage;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 接收到报文后处理事件类
 **/
public class ESBSocketChannelHandler extends ChannelInboundHandlerAdapter {

	private static Logger logger = LoggerFactory.getLogger(ESBSocketChannelHandler.class);

	private ISocketDispatcher dispatcher;

	private boolean clientAutoClose;

	public ESBSocketChannelHandler(ISocketDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	public boolean isClientAutoClose() {
		return clientAutoClose;
	}

	public void setClientAutoClose(boolean clientAutoClose) {
		this.clientAutoClose = clientAutoClose;
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		
		// The cast succeeds only for ESBMessage objects, such as those ESBMessageDecoder emits;
		// anything else throws, and Netty routes that to exceptionCaught.
		ESBMessage request = (ESBMessage) msg;
		
		if (logger.isInfoEnabled()) {
			logger.info("读取到客户端请求报文:" + request.getOriginal());
		}

		SocketParam response = null;
		// Both routing fields must be non-empty; otherwise the dispatcher is skipped and a
		// validation error reply is sent.
		if (StringUtil.isNotEmpty(request.getServiceCode()) && StringUtil.isNotEmpty(request.getServiceScene())) {
			try {
				response = dispatcher.execute(request.getServiceCode(),	request.getServiceScene(), request.getBody());
			} catch (UnifyException e) {
				// A UnifyException keeps its own state and message as the reply's return code and
				// text, while other exceptions map to the generic UNKNOW_FAIL code.
				response = ESBSocketParamHelper.buildResponse(request.getBody());
				ESBSocketParamHelper.setError(response, e.getCustomState(), e.getMessage());
				logger.warn("ESB服务[" + request.getServiceCode() + "-" + request.getServiceScene() + "]处理异常", "", e);
			} catch (Exception e) {
				response = ESBSocketParamHelper.buildResponse(request.getBody());
				ESBSocketParamHelper.setError(response, UnifyErrorCode.UNKNOW_FAIL);
				logger.warn("ESB服务[" + request.getServiceCode() + "-" + request.getServiceScene() + "]处理异常", "", e);
			}
		} else {
			response = ESBSocketParamHelper.buildResponse(request.getBody());
			ESBSocketParamHelper.setError(response, UnifyErrorCode.VALIDATE_FAILD.getCode(),"ESB请求数据验证失败，缺少[服务号ServiceCode]或[场景号ServiceScene]");
			logger.warn("ESB请求数据验证失败，缺少[服务号ServiceCode]或[场景号ServiceScene]");
		}

		// Date and time are taken from one captured instant, as yyyyMMdd and HHmmss, so the two
		// fields describe the same moment.
		Date current = new Date(System.currentTimeMillis());
		response.getChildOrAppend("SYS_HEAD").getChildOrAppend("TranDate").setText(Convert.toString(current,"yyyyMMdd"));
		response.getChildOrAppend("SYS_HEAD").getChildOrAppend("TranTime").setText(Convert.toString(current, "HHmmss"));
		
		// When no supplier sequence number is set, the consumer's sequence number is echoed in its
		// place.
		if(StringUtil.isEmpty(response.getChildOrAppend("SYS_HEAD").getChildOrAppend("SplrSeqNo").getText())){
			response.getChildOrAppend("SYS_HEAD").getChildOrAppend("SplrSeqNo").setText(response.getChildOrAppend("SYS_HEAD").getChildText("ConsumerSeqNo"));
		}
		
		ChannelFuture future = ctx.channel().writeAndFlush(response);

		if(clientAutoClose){
			// The connection is closed once the whole reply has been written.
			future.addListener(ChannelFutureListener.CLOSE);
		}
	}
	
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		logger.error("Socket服务端(ESB)处理异常", cause);
		ctx.close();
	}
}
