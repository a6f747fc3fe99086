/*
 * Receives the lock server's replies. Each inbound buffer is decoded as text with the platform
 * default charset, parsed into a response and handed to ClientTool.logLockResult, which records
 * the result under its request id and wakes the sender waiting on it. An error in the pipeline
 * fails every waiting request, then closes the channel.
 */
package com.vellelia.distro.tech.bizlock.socket.client.handler;

import com.vellelia.distro.tech.bizlock.api.struct.LockDataResponseMessage;
import com.vellelia.distro.tech.bizlock.memory.core.util.LockDataMessageBuilder;
import com.vellelia.distro.tech.bizlock.socket.client.util.ClientTool;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ChannelHandler.Sharable
public class BizLockClientHandler extends ChannelInboundHandlerAdapter {

    private final static Logger      logger  = LoggerFactory.getLogger(BizLockClientHandler.class.getName());

    private ChannelPromise promise;

    @Override
    public void channelRead(final ChannelHandlerContext ctx, final Object msg) throws UnsupportedEncodingException {
        String msgStr = ((ByteBuf) msg).toString(Charset.defaultCharset());
        LockDataResponseMessage respMsg = LockDataMessageBuilder.parseResponseMsg(msgStr);
        ClientTool.logLockResult(respMsg);
        ctx.fireChannelRead(msg);
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) {
        ctx.flush();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // dealWithServerErr marks every pending request as failed, not just those sent on this
        // channel. Each gets the cause's message, or an empty string when that message is null.
        ClientTool.dealWithServerErr(cause.getMessage());
        ctx.close();
    }
}
