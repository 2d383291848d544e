/*
 * Writes each outgoing SocketParam as an 8-digit, zero-padded byte count followed by the XML text.
 * This is the same framing that ESBMessageDecoder reads. When a logger format is given and info
 * logging is on, the framed text is logged as well.
 */
package com.cytetor.esb.coder;

import com.cytetor.common.util.StringUtil;
import com.cytetor.esb.SocketParam;
import com.cytetor.esb.client.ESBSocketParamConvert;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ESB报文协议编码器
 **/
public class ESBMessageEncoder extends MessageToByteEncoder<SocketParam>{

	Logger logger = LoggerFactory.getLogger(ESBMessageEncoder.class);
	
	private ESBSocketParamConvert convert;
	
	private String loggerFormatter;
	
	private String charset;
	
	public ESBMessageEncoder(ESBSocketParamConvert convert,String charset) {
		this.convert = convert;
		this.charset = charset;
	}
	
	/**
	 * The format goes to SLF4J with the framed text as its only argument, so it should contain one
	 * {} placeholder.
	 */
	public ESBMessageEncoder(ESBSocketParamConvert convert,String charset,String loggerFormatter) {
		this.convert = convert;
		this.loggerFormatter = loggerFormatter;
		this.charset = charset;
	}

	@Override
	protected void encode(ChannelHandlerContext ctx, SocketParam msg, ByteBuf out) throws Exception {
		
		String responseStr = convert.toXML(msg,charset);
		byte[] responseByte = responseStr.getBytes(charset);
		// Counts bytes in the configured charset, not characters: ten 3-byte characters give
		// 00000030.
		String responseLengthStr = String.format("%08d", responseByte.length);
		out.writeBytes(responseLengthStr.getBytes());
	    out.writeBytes(responseByte);
	    
	    if(StringUtil.isNotEmpty(loggerFormatter) && logger.isInfoEnabled()){
	    	logger.info(loggerFormatter,responseLengthStr + responseStr);
	    }
	}
	
}
