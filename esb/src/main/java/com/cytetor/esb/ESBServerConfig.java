/*
 * Holds the ESB socket server's settings as a plain mutable bean. Each field has its default set
 * where it is declared, and each field is read and written through its own getter and setter pair.
 */
package com.cytetor.esb;

/**
 * ESB配置
 **/
public class ESBServerConfig {
	
	/**
	 * Has no default, so it stays 0 until setPort is called.
	 */
	private int port;
	
	/**
	 * TCP连接以及读取客户端有效数据最大时长
	 */
	private int readTimeOutMs = 5000;
	
	/**
	 * 最大支持报文字节数
	 */
	private int maxLengthByte = 3 * 1024 * 1024;
	
	/**
	 * Default true. ESBSocketChannelHandler has a flag of the same name that closes the connection
	 * once its reply has been written.
	 */
	private boolean clientAutoClose = true;
	
	private boolean autoStart = true;
	
	/**
	 * Default true. ESBMessageDecoder takes a failFast flag that, when set, throws as soon as an
	 * oversized frame is first detected.
	 */
	private boolean fastFail = true;
	
	private boolean prettyMode = false;
	
	/**
	 * Default UTF-8. The decoder and encoder each take a charset name like this one and use it to
	 * read and write the XML text.
	 */
	private String charset = "UTF-8";
	
	private int workPoolSize = 0;
	
	private int bossPoolSize = 0;
	
	private boolean enable = true;
	
	
	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean isClientAutoClose() {
		return clientAutoClose;
	}

	public void setClientAutoClose(boolean clientAutoClose) {
		this.clientAutoClose = clientAutoClose;
	}

	public boolean isAutoStart() {
		return autoStart;
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public int getMaxLengthByte() {
		return maxLengthByte;
	}

	public void setMaxLengthByte(int maxLengthByte) {
		this.maxLengthByte = maxLengthByte;
	}

	public boolean isFastFail() {
		return fastFail;
	}

	public void setFastFail(boolean fastFail) {
		this.fastFail = fastFail;
	}

	public int getReadTimeOutMs() {
		return readTimeOutMs;
	}

	public void setReadTimeOutMs(int readTimeOutMs) {
		this.readTimeOutMs = readTimeOutMs;
	}

	public boolean isPrettyMode() {
		return prettyMode;
	}

	public void setPrettyMode(boolean prettyMode) {
		this.prettyMode = prettyMode;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public int getWorkPoolSize() {
		return workPoolSize;
	}

	public void setWorkPoolSize(int workPoolSize) {
		this.workPoolSize = workPoolSize;
	}

	public int getBossPoolSize() {
		return bossPoolSize;
	}

	public void setBossPoolSize(int bossPoolSize) {
		this.bossPoolSize = bossPoolSize;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}


	
}
