/*
 * Builds one ESB request from the command line, sends it over a socket and prints the reply as
 * XML, or prints its error code and message when an ESBException is raised.
 */
package com.cytetor.esb.example;

import com.cytetor.common.exception.ESBException;
import com.cytetor.esb.ESBResponseHelper;
import com.cytetor.esb.SocketParam;
import com.cytetor.esb.client.ESBSocketClient;
import com.cytetor.esb.client.ESBSocketParamConvert;

/**
 * 向ESB服务端发送一次请求：参数为 主机 端口 服务号 场景号 Name
 */
public class ExampleClient {

	/**
	 * Arguments 0 to 3 (host, port, service and scene) are required; Name is optional and is
	 * passed as null when absent.
	 */
	public static void main(String[] args) {
		SocketParam request = new SocketParam("service");
		SocketParam sysHead = request.appendChild("SYS_HEAD");
		sysHead.appendChild("ServiceCode", args[2]);
		sysHead.appendChild("ServiceScene", args[3]);
		// The current time in milliseconds serves as the sequence number.
		sysHead.appendChild("ConsumerSeqNo", String.valueOf(System.currentTimeMillis()));
		request.appendChild("APP_HEAD");
		request.appendChild("BODY").appendChild("Name", args.length > 4 ? args[4] : null);

		SocketParam reply = new ESBSocketClient(args[0], Integer.parseInt(args[1])).sendRequest(request);
		try {
			ESBResponseHelper.validate(reply);
			System.out.println(new ESBSocketParamConvert(true).toXML(reply, "UTF-8"));
		} catch (ESBException e) {
			System.out.println("交易失败: [" + e.getEsbErrorCode() + "] " + e.getMessage());
		}
	}
}
