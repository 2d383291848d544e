/*
 * Handles the GREET scene of the HELLO service by reading Name from the request BODY and rejecting
 * an empty one with a validation error. Otherwise it answers with a response derived from the
 * request, adding a Greeting element to its BODY.
 */
package com.cytetor.esb.example;

import com.cytetor.common.exception.UnifyErrorCode;
import com.cytetor.common.exception.UnifyException;
import com.cytetor.common.util.StringUtil;
import com.cytetor.esb.SocketParam;
import com.cytetor.esb.annotation.SocketAction;
import com.cytetor.esb.annotation.SocketController;
import com.cytetor.esb.server.ESBSocketParamHelper;

/**
 * 示例服务：HELLO-GREET，按请求BODY中的Name返回问候语
 */
@SocketController(value = "HELLO", displayName = "示例服务")
public class HelloController {

	@SocketAction(value = "GREET", displayName = "问候")
	public SocketParam greet(SocketParam request) {
		String name = request.getChild("BODY").getChildText("Name");
		if (StringUtil.isEmpty(name)) {
			throw new UnifyException(UnifyErrorCode.VALIDATE_FAILD, "Name不能为空");
		}
		SocketParam response = ESBSocketParamHelper.buildResponse(request);
		// For a Name of Ann, the Greeting is "你好, Ann!".
		response.getChild("BODY").appendChild("Greeting", "你好, " + name + "!");
		return response;
	}
}
