// Stand-in for the separate business-lock server program (not part of this project), which the
// http and socket IBizLock clients talk to. It runs the project's own LockCore behind the HTTP
// routes /bizlock/api/{acquire|release|forceRelease|renew|releaseByTags|queryByTags} (JSON of
// LockDataRequestMessage in, {requestId, successd, errMsg} or a LockData array out) and behind a
// Netty socket (frames with a 4-byte length prefix, request/response text of LockDataMessageBuilder).
// Start: java ... stubs.bizlock.BizLockServer <httpPort> <socketPort>
package stubs.bizlock;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.vellelia.distro.tech.bizlock.api.exception.BizLockProcessException;
import com.vellelia.distro.tech.bizlock.api.struct.LockDataRequestMessage;
import com.vellelia.distro.tech.bizlock.memory.core.LockCore;
import com.vellelia.distro.tech.bizlock.memory.core.util.LockDataMessageBuilder;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class BizLockServer {

	private static final String[] HTTP_OPS = {"acquire", "release", "forceRelease", "renew", "releaseByTags", "queryByTags"};

	private final HttpServer httpServer;
	private final EventLoopGroup group;
	private final Channel socketChannel;

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
	}

	public static BizLockServer start(int httpPort, int socketPort) throws IOException, InterruptedException {
		return new BizLockServer(httpPort, socketPort);
	}

	private BizLockServer(int httpPort, int socketPort) throws IOException, InterruptedException {
		httpServer = HttpServer.create(new InetSocketAddress("localhost", httpPort), 0);
		for (String op : HTTP_OPS) {
			httpServer.createContext("/bizlock/api/" + op, exchange -> replyHttp(op, exchange));
		}
		httpServer.start();
		group = new NioEventLoopGroup(1);
		socketChannel = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
				.childHandler(new ChannelInitializer<SocketChannel>() {
					@Override
					protected void initChannel(SocketChannel ch) {
						ch.pipeline().addLast(new LengthFieldBasedFrameDecoder(Integer.MAX_VALUE, 0, 4, 0, 4),
								new LengthFieldPrepender(4), new SocketHandler());
					}
				}).bind("localhost", socketPort).sync().channel();
	}

	public void stop() {
		httpServer.stop(0);
		socketChannel.close();
		group.shutdownGracefully();
	}

	private static void replyHttp(String op, HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String reply;
		try {
			LockDataRequestMessage msg = LockDataMessageBuilder.parseMsgStr(body);
			Object data = process(op.toUpperCase(), msg);
			reply = null != data ? JSON.toJSONString(data) : LockDataMessageBuilder.buildResponseMsg(msg.getRequestId(), true, null);
		} catch (BizLockProcessException | RuntimeException e) {
			reply = LockDataMessageBuilder.buildResponseMsg(null, false, e.getMessage());
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * Runs one request on LockCore; op is the upper-case operation name. Returns the found locks for
	 * QUERYBYTAGS, else null.
	 */
	private static Object process(String op, LockDataRequestMessage msg) throws BizLockProcessException {
		switch (op) {
			case "ACQUIRE":
				LockCore.acquire(msg.getLockType(), msg.getShareModel(), msg.getPkGroups(), msg.getSearchIndexGroups(),
						msg.getReentrantGroups(), msg.getTagValues(), msg.getExpireTimeMs(), msg.getAdditionInfo());
				return null;
			case "RELEASE":
				LockCore.release(msg.getLockType(), msg.getShareModel(), msg.getPkGroups(), msg.getReentrantGroups(), msg.getTagValues());
				return null;
			case "FORCERELEASE":
				LockCore.forceRelease(msg.getLockType(), msg.getPkGroups(), msg.getTagValues());
				return null;
			case "RENEW":
				LockCore.renew(msg.getLockType(), msg.getShareModel(), msg.getPkGroups(), msg.getSearchIndexGroups(),
						msg.getReentrantGroups(), msg.getTagValues(), msg.getExpireTimeMs());
				return null;
			case "RELEASEBYTAGS":
				LockCore.releaseByTags(msg.getTagsCondition());
				return null;
			case "QUERYBYTAGS":
				return LockCore.queryByTags(msg.getTagsCondition());
			default:
				throw new BizLockProcessException("unknown method " + op);
		}
	}

	@ChannelHandler.Sharable
	private static class SocketHandler extends SimpleChannelInboundHandler<ByteBuf> {
		@Override
		protected void channelRead0(ChannelHandlerContext ctx, ByteBuf frame) {
			String requestId = null;
			String reply;
			try {
				LockDataRequestMessage msg = LockDataMessageBuilder.parseMsgStr(frame.toString(Charset.defaultCharset()));
				requestId = msg.getRequestId();
				// the socket forceRelease sends the release message; only its request id names the operation
				String op = "FORCERELEASE".equals(LockDataMessageBuilder.getRequestOp(requestId)) ? "FORCERELEASE" : msg.getMethod();
				process(op, msg);
				reply = LockDataMessageBuilder.buildResponseMsg(requestId, true, null);
			} catch (BizLockProcessException | RuntimeException e) {
				reply = LockDataMessageBuilder.buildResponseMsg(requestId, false, e.getMessage());
			}
			ctx.writeAndFlush(Unpooled.wrappedBuffer(reply.getBytes(Charset.defaultCharset())));
		}
	}
}
