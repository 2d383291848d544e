/*
 * Splits an inbound TCP byte stream into frames and turns each one into an ESBMessage. A frame is
 * an 8-byte decimal length header followed by that many bytes of XML. decode peeks at the header
 * through getUnadjustedFrameLength and adds the header size. It then either waits for more bytes,
 * extracts and parses the full frame, or passes an oversized frame to exceededFrameLength. An
 * oversized frame switches on a discard mode that lasts across calls, held in
 * discardingTooLongFrame, bytesToDiscard and tooLongFrameLength. failIfNecessary decides,
 * according to failFast, when a TooLongFrameException is thrown.
 */
package com.cytetor.esb.coder;

import com.cytetor.common.exception.UnifyException;
import com.cytetor.esb.SocketParam;
import com.cytetor.esb.client.ESBSocketParamConvert;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.TooLongFrameException;

import java.nio.charset.Charset;
import java.util.List;

/**
 * ESB自定义解析器
 * 由于ESB并没有统一所有报文头部以及尾部信息设置,故将收到的标准XML报文处理成自定义描述的{@link SocketParam}对象.
 **/
public class ESBMessageDecoder extends ByteToMessageDecoder {

	/**
	 * The header holds the body length as decimal digits, e.g. 00000123 for a 123-byte body.
	 */
	private static final int HEAD_LENGTH = 8;
	
	private String charset;
	
	/**
     * Maximum length of a frame we're willing to decode.  
     */
    private final int maxFrameLength;
    
    private final boolean failFast;
    private boolean discardingTooLongFrame;
    private long tooLongFrameLength;
    private long bytesToDiscard;
    private ESBSocketParamConvert convert;
        
	/**
	 * Rejecting a non-positive limit here means decode never has to handle a non-positive limit
	 * itself.
	 */
	public ESBMessageDecoder(int maxFrameLength, boolean failFast, ESBSocketParamConvert convert,String charset) {
		if (maxFrameLength <= 0) {
            throw new IllegalArgumentException(
            		"最大报文长度("+ maxFrameLength +")不正确 ");
        }
		this.convert = convert;
		this.maxFrameLength = maxFrameLength;
        this.failFast = failFast;
        this.charset = charset;
	}
	
	/**
	 * ByteToMessageDecoder keeps calling this while it produces messages and consumes bytes.
	 * Returning null leaves the unread bytes buffered until the next read.
	 */
	@Override
	protected final void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
		Object decoded = decode(ctx, in);
        if (decoded != null) {
            out.add(decoded);
        }
	}
	
	/**
     * Create a frame out of the {@link ByteBuf} and return it.
     */
    protected ByteBuf extractFrame(ChannelHandlerContext ctx, ByteBuf buffer, int index, int length) {
        // The slice shares the buffer's memory and holds its own reference, which decode releases
        // in its finally block.
        return buffer.retainedSlice(index, length);
    }

	/**
	 * Skips as many pending bytes as this read supplies. For example, with 1000 pending and 600
	 * readable, 600 are skipped and 400 remain; discard mode only ends once the count reaches 0.
	 */
	private void discardingTooLongFrame(ByteBuf in) {
        long bytesToDiscard = this.bytesToDiscard;
        int localBytesToDiscard = (int) Math.min(bytesToDiscard, in.readableBytes());
        in.skipBytes(localBytesToDiscard);
        bytesToDiscard -= localBytesToDiscard;
        this.bytesToDiscard = bytesToDiscard;
        failIfNecessary(false);
    }
	
	/**
	 * For example, a frameLength of 5000 with 3000 bytes readable gives discard 2000: all 3000 are
	 * skipped now and the next 2000 bytes are dropped on later reads.
	 */
	private void exceededFrameLength(ByteBuf in, long frameLength) {
        long discard = frameLength - in.readableBytes();
        tooLongFrameLength = frameLength;

        if (discard < 0) {
            // buffer contains more bytes then the frameLength so we can discard all now
            in.skipBytes((int) frameLength);
        } else {
            // Enter the discard mode and discard everything received so far.
            discardingTooLongFrame = true;
            bytesToDiscard = discard;
            in.skipBytes(in.readableBytes());
        }
        failIfNecessary(true);
    }
	
	protected Object decode(ChannelHandlerContext ctx, ByteBuf in) {
		// A discard already in progress is continued first, and a header is then looked for in
		// whatever bytes remain.
		if (discardingTooLongFrame) {
            discardingTooLongFrame(in);
        }

        // Nothing is consumed here, so the next call reads the header again from the same reader
        // index.
        if (in.readableBytes() < HEAD_LENGTH) {
            return null;
        }

        // The header is read with an absolute get, so the reader index does not move while the
        // frame is incomplete.
        int frameLength = getUnadjustedFrameLength(in);
      
        //含报头
        frameLength = frameLength + HEAD_LENGTH;
        
        //在本文构造时已进行了maxFrameLength > 0校验，所以后面的判断使用frameLength <= 0 的情况不存在
        if (frameLength > maxFrameLength) {
        	exceededFrameLength(in, frameLength);
            return null;
        }
        
        // For example, header 00000100 gives frameLength 108; with only 60 bytes readable, the
        // decoder waits.
        if (in.readableBytes() < frameLength) {
            return null;
        }
        
        int readerIndex = in.readerIndex();
        String str = null;
        ByteBuf frame = null;
        try {
        	frame = extractFrame(ctx, in, readerIndex, frameLength);
        	// The reader moves past the whole frame before the XML is converted, so a conversion
        	// failure below still leaves the stream at the next frame.
        	in.readerIndex(readerIndex + frameLength);
        	// The text includes the header. The substring offsets below rely on the 8 header bytes
        	// decoding to 8 characters.
        	str = frame.getCharSequence(0, frameLength, Charset.forName(charset)).toString();
        }finally{
        	frame.release();
        }
		
		// Only the part after the header is parsed into the SocketParam tree.
		SocketParam param = convert.fromXML(str.substring(HEAD_LENGTH));
		ESBMessage message = new ESBMessage();
		message.setOriginal(str);
		message.setHead(str.substring(0,HEAD_LENGTH));
		message.setBody(param);
		// The routing fields are read from SYS_HEAD of the parsed body; the channel handler uses
		// them to choose the service.
		message.setServiceCode(param.getChild("SYS_HEAD").getChild("ServiceCode").getText());
		message.setServiceScene(param.getChild("SYS_HEAD").getChild("ServiceScene").getText());
        
		return message;
	}
	
	/**
	 * Parses the header as a decimal integer, so 00000256 yields 256. Non-numeric text, or a value
	 * of 0 or less, becomes a UnifyException that quotes the header.
	 */
	protected int getUnadjustedFrameLength(ByteBuf buf) {
		String str = buf.getCharSequence(buf.readerIndex(), HEAD_LENGTH, Charset.forName(charset)).toString();
		try{
			int length = Integer.parseInt(str);
			if(length <= 0){
				throw new UnifyException("报文头部分数据不正确:[" + str + "]");
			}
			return length;
		}catch(UnifyException e){
			// Passed through unchanged so the general catch below does not wrap it a second time.
			throw e;
		}catch(Exception e){
			throw new UnifyException("报文头部分数据不正确:[" + str + "]");
		}
        
    }
	

	/**
     * @param firstDetectionOfTooLongFrame {@code true} if this is the first time
     *                                     the algorithm detects a too long frame (so the whole frame has to be skipped)
     */
    private void failIfNecessary(boolean firstDetectionOfTooLongFrame) {
        // With failFast on, the exception is thrown only at first detection. With it off, it is
        // thrown once the last byte is skipped: a 5000-byte frame first seen with 3000 bytes
        // throws after the remaining 2000 are dropped.
        if (bytesToDiscard == 0) {
            // Reset to the initial state and tell the handlers that
            // the frame was too large.
            long tooLongFrameLength = this.tooLongFrameLength;
            this.tooLongFrameLength = 0;
            discardingTooLongFrame = false;
            if (!failFast ||
                failFast && firstDetectionOfTooLongFrame) {
                fail(tooLongFrameLength);
            }
        } else {
            // Keep discarding and notify handlers if necessary.
            if (failFast && firstDetectionOfTooLongFrame) {
                fail(tooLongFrameLength);
            }
        }
    }

	/**
	 * Always throws, and names the offending length when it is positive.
	 */
	private void fail(long frameLength) {
		if (frameLength > 0) {
            throw new TooLongFrameException(
                            "报文长度字节数(含报文头)[" + frameLength + 
                            "]超出了服务端允许的最大字节数[" + maxFrameLength + "]");
        } else {
            throw new TooLongFrameException(
                            "报文长度字节数(含报文头)超出了服务端允许的最大字节数[" + maxFrameLength + "]");
        }
	}
}
