/*
 * Runs a Netty TCP server whose port, pool sizes, timeouts and charset come from the ESB server
 * config, and hands each decoded message to the unify dispatcher through a handler created for
 * each connection. start binds and keeps the bound channel, stop closes it and releases both event
 * loop groups, and restart chains the two under one lock. The bound channel doubles as the running
 * flag, so start, stop and isRunning all key off whether it is null.
 */
package com.cytetor.esb.server;

import com.cytetor.common.exception.UnifyException;
import com.cytetor.esb.ESBServerConfig;
import com.cytetor.esb.client.ESBSocketParamConvert;
import com.cytetor.esb.coder.ESBMessageDecoder;
import com.cytetor.esb.coder.ESBMessageEncoder;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.timeout.ReadTimeoutHandler;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ESB服务端，接受客户端连接，编解码报文，并分发到分发器进行处理并应答
 */
public class ESBSocketServer {
    private static Logger logger = LoggerFactory.getLogger(ESBSocketServer.class);
    private ESBServerConfig esbServerConfig;
    private ESBSocketParamConvert esbSocketParamConvert;
    private UnifySocketDispatcher unifySocketDispatcher;

    /**
     * Per instance, so each server keeps its own running state: once this instance has bound,
     * start() does nothing until stop() clears it.
     */
    private Channel channel;

    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;

    public ESBSocketServer(ESBServerConfig esbServerConfig, ESBSocketParamConvert esbSocketParamConvert, UnifySocketDispatcher unifySocketDispatcher) {
        this.esbServerConfig = esbServerConfig;
        this.esbSocketParamConvert = esbSocketParamConvert;
        this.unifySocketDispatcher = unifySocketDispatcher;
    }

    private void init() {
        if (esbServerConfig.isAutoStart()) {
            //自动启动
            start();
        }
    }

    public synchronized void start() {
        if (channel == null) {
            //start server
            bossGroup = new NioEventLoopGroup(esbServerConfig.getBossPoolSize());
            workerGroup = new NioEventLoopGroup(esbServerConfig.getWorkPoolSize());
            ServerBootstrap bootstrap = new ServerBootstrap();
            // SO_BACKLOG caps the queue of connections waiting to be accepted at 128, while
            // SO_KEEPALIVE is set on each accepted socket rather than on the listening one.
            bootstrap.group(bossGroup, workerGroup)
                    .channel(NioServerSocketChannel.class)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        public void initChannel(SocketChannel ch) throws Exception {
                            // initChannel runs once per accepted connection, so each socket gets
                            // its own handler, encoder and decoder and no pipeline state is shared
                            // between sockets.
                            ESBSocketChannelHandler channelHandler = new ESBSocketChannelHandler(unifySocketDispatcher);
                            channelHandler.setClientAutoClose(esbServerConfig.isClientAutoClose());
                            // Inbound bytes pass the read timeout, then the decoder, then the
                            // handler; replies the handler writes travel back toward the head
                            // through the encoder. A connection silent for longer than
                            // readTimeOutMs raises a ReadTimeoutException and is closed.
                            ch.pipeline()
                                    .addLast(new ReadTimeoutHandler(esbServerConfig.getReadTimeOutMs(), TimeUnit.MILLISECONDS))
                                    .addLast(new ESBMessageEncoder(esbSocketParamConvert, esbServerConfig.getCharset(), "向客户端返回响应报文:{}"))
                                    .addLast(new ESBMessageDecoder(esbServerConfig.getMaxLengthByte(), esbServerConfig.isFastFail(), esbSocketParamConvert, esbServerConfig.getCharset()))
                                    .addLast(channelHandler);
                        }
                    })
                    .option(ChannelOption.SO_BACKLOG, 128)
                    .childOption(ChannelOption.SO_KEEPALIVE, true);
            // 绑定端口，开始接收进来的连接
            try {
                // sync blocks until the bind finishes and rethrows its failure, for example a port
                // already in use, sending control to the catch block with channel still null.
                ChannelFuture future = bootstrap.bind(esbServerConfig.getPort()).sync();
                future.awaitUninterruptibly();
                channel = future.channel();
                logger.info("ESB服务端启动成功,绑定端口:[{}],接受编码[{}]", esbServerConfig.getPort(), esbServerConfig.getCharset());
            } catch (Exception e) {
                logger.error("ESB服务端绑定端口[" + esbServerConfig.getPort() + "]失败", e);
                // The groups already exist when binding fails, so their threads are released with
                // no quiet period before rethrowing; channel stays null, so a later start tries
                // again with fresh groups.
                bossGroup.shutdownGracefully(0, 5, TimeUnit.SECONDS);
                workerGroup.shutdownGracefully(0, 5, TimeUnit.SECONDS);
                throw new UnifyException(e);
            }
        }
    }

    public synchronized void stop() {
        if (channel != null) {

            channel.close().addListener(ChannelFutureListener.CLOSE);
            // Shut down all event loops to terminate all threads.
            bossGroup.shutdownGracefully(2, 5, TimeUnit.SECONDS);
            workerGroup.shutdownGracefully(2, 5, TimeUnit.SECONDS);
            // Cleared at once rather than after the groups finish, since shutdownGracefully does
            // not block; isRunning then reports false while old threads may still be draining.
            channel = null;
            logger.info("ESB服务端停止成功");
        }
    }

    /**
     * Holding the lock across both calls keeps another thread's start or stop from running between
     * them; the nested synchronized calls re-enter the same monitor.
     */
    public synchronized void restart() {
        stop();
        start();
    }

    public boolean isAutoStart() {
        return esbServerConfig.isAutoStart();
    }

    public synchronized boolean isRunning() {
        return channel != null;
    }

    public int getPort() {
        return this.esbServerConfig.getPort();
    }
}
