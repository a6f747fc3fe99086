/*
 * Opens one TCP connection to the lock server named in ClientConfig, registers its channel with
 * ClientTool and then marks ClientTool ready. start builds a one-thread Netty event loop. Its
 * pipeline cuts incoming bytes into frames by a 4-byte length prefix, puts a 4-byte length in
 * front of each outgoing message, and hands frames to one shared handler. stop clears the ready
 * flag and shuts the loop down. It needs start to have run first, because group is only assigned
 * there.
 */
package com.vellelia.distro.tech.bizlock.socket.client.connector;

import com.vellelia.distro.tech.bizlock.api.cfg.ClientConfig;
import com.vellelia.distro.tech.bizlock.socket.client.handler.BizLockClientHandler;
import com.vellelia.distro.tech.bizlock.socket.client.util.ClientTool;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 连接锁服务：每个报文前加 4 字节长度，连接建立后交给 ClientTool 轮询使用
 */
public class BizLockClientConnector {

    private static final Logger LOGGER = LoggerFactory.getLogger(BizLockClientConnector.class);

    /**
     * A single static instance is added to the pipeline of every channel built by every connector
     * of this class.
     */
    private static final BizLockClientHandler HANDLER = new BizLockClientHandler();

    private final ClientConfig config;
    private EventLoopGroup group;

    public BizLockClientConnector(ClientConfig config) {
        this.config = config;
    }

    public void start() throws InterruptedException {
        // One event-loop thread is enough for the single channel this method connects.
        group = new NioEventLoopGroup(1);
        Bootstrap bootstrap = new Bootstrap().group(group).channel(NioSocketChannel.class)
                .option(ChannelOption.TCP_NODELAY, true)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // Decoder arguments are max frame Integer.MAX_VALUE, length at offset 0, 4
                        // length bytes, no adjustment, and 4 bytes stripped. For example, 00 00 00
                        // 05 followed by five bytes reaches the handler as just those five bytes.
                        ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(Integer.MAX_VALUE, 0, 4, 0, 4),
                                new LengthFieldPrepender(4), HANDLER);
                    }
                });
        try {
            // sync() blocks until the connect finishes and rethrows its failure. The channel is
            // added to ClientTool only after a successful connect.
            ClientTool.addChannel(bootstrap.connect(config.getHost(), config.getPort()).sync().channel());
        } catch (Throwable t) {
            // On any failure the event loop is shut down so its thread does not linger, and the
            // original error is rethrown. The ready flag is left as it was.
            group.shutdownGracefully();
            throw t;
        }
        ClientTool.setReady(true);
        LOGGER.info("业务锁服务已连接 {}:{}", config.getHost(), config.getPort());
    }

    public void stop() {
        // The flag is cleared before the event loop and its channel are shut down.
        ClientTool.setReady(false);
        group.shutdownGracefully();
    }
}
