/*
 * Sends one request to a socket server and reads back one response, each framed as an 8-digit
 * zero-padded decimal byte count followed by an XML body. ESBSocketParamConvert turns the
 * SocketParam into XML and parses the reply back into one. The configured encoding is used to
 * measure the byte count, write the request and decode the reply. Each call opens a new socket,
 * writes the whole request, half-closes output, then reads the 8-byte header and exactly that many
 * body bytes through the inherited readBytes. Timeouts and encoding are fields read at call time,
 * so setters only affect later calls.
 */
package com.cytetor.esb.client;

import com.cytetor.common.exception.UnifyErrorCode;
import com.cytetor.common.exception.UnifyException;
import com.cytetor.common.exception.UnifySocketException;
import com.cytetor.esb.AbstractSocketClient;
import com.cytetor.esb.SocketParam;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Socket客户端(ESB兼容协议): 8位字节数长度串(字节数)+SocketParam串XML
 * 
 */
public class ESBSocketClient extends AbstractSocketClient {
	private static Logger logger = LoggerFactory.getLogger(ESBSocketClient.class);
	// socket服务器的编码
	private String encoding = "utf-8";
	private String host;
	private int port;
	/**
	 * Both values are in milliseconds; connectTimeout limits only the connect step, while
	 * soTimeout is the read timeout used by the overloads that take no explicit timeout.
	 */
	private int connectTimeout = 5000; // 连接超时
	private int soTimeout = 120000; // 通信超时
	// 慢速交易阈值
	private int slowThresholdMs;
	// 请求响应串解析类
	private ESBSocketParamConvert convert;

	public ESBSocketClient(String host, int port) {
		// Chains to the three-argument constructor, which supplies the 1000 ms slow threshold.
		this(host, port, new ESBSocketParamConvert(true));
	}

	public ESBSocketClient(String host, int port, ESBSocketParamConvert convert) {
		this(host, port, 1000, convert);
	}

	public ESBSocketClient(String host, int port, int slowThresholdMs) {
		this(host, port, slowThresholdMs, new ESBSocketParamConvert(true));
	}

	public ESBSocketClient(String host, int port, int slowThresholdMs, ESBSocketParamConvert convert) {
		this.host = host;
		this.port = port;
		this.slowThresholdMs = slowThresholdMs;
		this.convert = convert;
	}

	public void setConnectTimeout(int milliseconds) {
		this.connectTimeout = milliseconds;
	}

	public void setSoTimeout(int milliseconds) {
		this.soTimeout = milliseconds;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	@Override
	public SocketParam sendRequest(SocketParam param) {
		// All overloads funnel into the four-argument version; infolog true logs the messages at
		// info level, false logs them only at debug level.
		return sendRequest(param, true, this.soTimeout);
	}

	public SocketParam sendRequest(SocketParam param, int timeout) {
		return sendRequest(param, true, timeout);
	}

	public SocketParam sendRequest(SocketParam param, boolean infolog) {
		return sendRequest(param, infolog, this.soTimeout);
	}

	public SocketParam sendRequest(SocketParam param, boolean infolog, int timeout) {
		String xml = convert.toXML(param, encoding);
		String request = null;
		String resp = null;
		try {
			// The header counts encoded bytes, not characters: in UTF-8, 10 ASCII characters plus
			// 2 Chinese characters give 10 + 6 = 16 bytes, so the prefix is "00000016".
			int bytesLength = xml.getBytes(encoding).length;
			// 格式化字节数,转换为长度为8的字符串,前面补0
			request = String.format("%08d", bytesLength);
			request += xml;
		} catch (UnsupportedEncodingException e) {
			throw new UnifySocketException("未知编码格式");
		}
		try (Socket socket = new Socket();) {
			SocketAddress address = new InetSocketAddress(host, port);
			socket.connect(address, connectTimeout);
			// 通信超时
			if (timeout >= 0)
				socket.setSoTimeout(timeout);
			// 获得网络输出流，并向Socket服务器输出数据流，然后刷新流的缓冲区
			OutputStream os = socket.getOutputStream(); // 网络输出流
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os, encoding)); // 网络字符输出流

			bw.write(request);
			bw.flush();
			// Half-closing signals end of request to the server while keeping the input side open
			// for the reply.
			socket.shutdownOutput();
			if (infolog)
				logger.info("向服务器[" + host + ":" + port + "]发送交易报文：" + request);
			else if (logger.isDebugEnabled())
				logger.debug("向服务器[" + host + ":" + port + "]发送交易报文：" + request);
			// Taken after the write, so the slow check measures only waiting for and reading the
			// response.
			long start = System.currentTimeMillis();
			InputStream is = socket.getInputStream(); // 网络输入流
			BufferedInputStream bis = new BufferedInputStream(is); // 网络输入流
			String lth = null;
			int length = -1;
			// A short read or a non-numeric header becomes a UnifyException with a fixed message;
			// the outer catch rethrows it unchanged, so it is neither logged nor wrapped.
			try {
				byte[] lengthArray = super.readBytes(bis, 8);
				lth = new String(lengthArray, encoding);
				length = Integer.parseInt(lth);
			} catch (Exception e) {
				throw new UnifyException(UnifyErrorCode.UNKNOW_FAIL, "与Socket服务器(ESB兼容协议)通信失败,无法读取响应长度");
			}
			byte[] xmlArray = super.readBytes(bis, length);
			String result = new String(xmlArray, encoding);
			socket.shutdownInput();
			long end = System.currentTimeMillis();
			// The header and body are kept together for logging and as the response's original
			// bytes.
			resp = lth + result;
			if (convert.isPrettyMode()) {
				// If formatting the reply throws, the raw message is logged instead, so a
				// formatting problem never fails the call.
				try {
					if (infolog)
						logger.info("收到服务器[" + host + ":" + port + "]返回报文(格式化)：" + convert.format(result));
					else if (logger.isDebugEnabled())
						logger.debug("收到服务器[" + host + ":" + port + "]返回报文(格式化)：" + convert.format(result));
				} catch (Exception e) {
					if (infolog)
						logger.info("收到服务器[" + host + ":" + port + "]返回报文(原始)：" + resp);
					else if (logger.isDebugEnabled())
						logger.debug("收到服务器[" + host + ":" + port + "]返回报文(原始)：" + resp);
				}
			} else {
				if (infolog)
					logger.info("收到服务器[" + host + ":" + port + "]返回报文(原始)：" + resp);
				else if (logger.isDebugEnabled())
					logger.debug("收到服务器[" + host + ":" + port + "]返回报文(原始)：" + resp);
			}
			if (end - start >= slowThresholdMs) {
				// Service code and scene come from the request's SYS_HEAD, not from the reply.
				String serviceCode = param.getChild("SYS_HEAD").getChildText("ServiceCode");
				String serviceScene = param.getChild("SYS_HEAD").getChildText("ServiceScene");
				logger.warn("Socket服务器(ESB兼容协议)[" + serviceCode + "-" + serviceScene + "]响应过慢,响应时间:["
						+ (end - start) + "ms]");
			}
			// Parse failures fall through to the generic catch and are wrapped with the request
			// and raw response.
			SocketParam rsp = convert.fromXML(result);
			// 保留原始报文
			rsp.setOriginal(resp.getBytes(encoding));
			return rsp;
		} catch (UnifyException e) {
			throw e;
		} catch (SocketTimeoutException e) {
			logger.error("与Socket服务器(ESB兼容协议)[" + host + ":" + port + "]建立Socket失败，连接超时", e);
			// resp is still null when the failure happens before the response has been read.
			throw new UnifySocketException("与Socket服务器(ESB兼容协议)建立连接失败，连接超时", e, request, resp);
		} catch (ConnectException e) {
			logger.error("与Socket服务器(ESB兼容协议)[" + host + ":" + port + "]建立Socket连接失败", e);
			throw new UnifySocketException("与Socket服务器(ESB兼容协议)建立连接失败", e, request, resp);
		} catch (UnknownHostException e) {
			logger.error("与Socket服务器(ESB兼容协议)[" + host + ":" + port + "]建立Socket连接失败,服务器未知", e);
			throw new UnifySocketException("与Socket服务器(ESB兼容协议建立连接失败,服务器未知", e, request, resp);
		} catch (IOException e) {
			logger.error("与Socket服务器(ESB兼容协议)[" + host + ":" + port + "]Socket通信失败，数据读写异常", e);
			throw new UnifySocketException("与Socket服务器(ESB兼容协议)通信失败，数据读写异常", e, request, resp);
		} catch (Exception e) {
			logger.error("与Socket服务器(ESB兼容协议)[" + host + ":" + port + "]Socket通信失败，发生未知错误", e);
			throw new UnifySocketException("与Socket服务器(ESB兼容协议)通信失败，发生未知错误", e, request, resp);
		}

	}

}
