/*
 * Holds one decoded request: the raw text with its head, the 8-character head, the parsed body
 * tree, and the service code and scene. The setters do no checking, so any field stays null until
 * it is set.
 */
package com.cytetor.esb.coder;

import com.cytetor.esb.SocketParam;

/**
 * 解码后的ESB请求报文
 **/
public class ESBMessage {

	//原始报文(含报文头)
	private String original;

	//报文头(8位长度串)
	private String head;

	//报文体
	private SocketParam body;

	//服务号
	private String serviceCode;

	//场景号
	private String serviceScene;

	public String getOriginal() {
		return original;
	}

	public void setOriginal(String original) {
		this.original = original;
	}

	public String getHead() {
		return head;
	}

	public void setHead(String head) {
		this.head = head;
	}

	public SocketParam getBody() {
		return body;
	}

	public void setBody(SocketParam body) {
		this.body = body;
	}

	public String getServiceCode() {
		return serviceCode;
	}

	public void setServiceCode(String serviceCode) {
		this.serviceCode = serviceCode;
	}

	public String getServiceScene() {
		return serviceScene;
	}

	public void setServiceScene(String serviceScene) {
		this.serviceScene = serviceScene;
	}
}
