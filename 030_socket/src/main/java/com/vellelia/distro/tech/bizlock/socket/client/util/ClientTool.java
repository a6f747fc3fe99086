package com.vellelia.distro.tech.bizlock.socket.client.util;

import com.vellelia.distro.tech.bizlock.api.struct.LockDataResponseMessage;
import com.vellelia.distro.tech.bizlock.socket.client.exception.BizLockRemoteException;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelPromise;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static state shared by all callers: a round-robin channel pool and, keyed by request id, the
 * waiting promise and the outcome the server returned.
 */
public class ClientTool {

    private static boolean                         READY               = false;

    private static int channel_pos = 0;

    private static final List<Channel>             channel_list        = new ArrayList<Channel>();

    private static final Map<String, Boolean>      response_status_pool = new ConcurrentHashMap<String, Boolean>();
    private static final Map<String, String>       response_errmsg_pool = new ConcurrentHashMap<String, String>();

    private static final Map<String, ChannelPromise>      promise_pool = new ConcurrentHashMap<String, ChannelPromise>();

    // 等待锁服务应答的最长时间
    private static final long RESPONSE_TIMEOUT_MS = 30000;

    public static boolean isReady() {
        return READY;
    }

    public static void setReady(boolean isReady) {
        READY = isReady;
    }

    public static void logLockResult(LockDataResponseMessage resp) {
    	// The status is stored before the promise is released, so the woken sender can read it;
    	// error text is kept only for failures.
    	response_status_pool.put(resp.getRequestId(), resp.isSuccessd());
        if(!resp.isSuccessd()){
        	response_errmsg_pool.put(resp.getRequestId(), resp.getErrMsg());
        }
        // release lock requester
        releasePromise(resp.getRequestId());
    }
    
    public static boolean getRequestResult(String requestId) {
    	return response_status_pool.remove(requestId);
    }

	public static String getRequestErrInfo(String requestId) {
    	return response_errmsg_pool.remove(requestId);
    }

	/* Channel manage */
    public static synchronized void addChannel(Channel channel) {
        channel_list.add(channel);
    }

    public static synchronized Channel getChannel() {
        if (0 == channel_list.size()) {
            throw new RuntimeException("No channel is ready.");
        }
        Channel channel = channel_list.get(channel_pos);
        // round-robin to the next channel
        channel_pos++;
        // Wraps to 0 after the last channel: with three channels, successive calls use indices 0,
        // 1, 2, 0.
        if (channel_pos >= channel_list.size()) {
            channel_pos = 0;
        }
        return channel;
    }

	private static void awaitPromise(String requestId, ChannelPromise promise) throws InterruptedException{
		if (!promise.await(RESPONSE_TIMEOUT_MS)) {
			promise_pool.remove(requestId);
			throw new BizLockRemoteException("lock ["+requestId+"] no response in "+RESPONSE_TIMEOUT_MS+" ms");
		}
	}

	/**
	 * Drops the entry so the same id can wait again later, then wakes the sender blocked in
	 * awaitPromise.
	 */
	public static void releasePromise(String requestId) {
		ChannelPromise promise = promise_pool.remove(requestId);
		if (promise != null) {
			promise.trySuccess();
		}
    }

    public static void sendMsg(String requestId, ByteBuf msgBB) throws InterruptedException {
		// A fresh promise from the channel, not the write's future, so only a response, a failed
		// write or dealWithServerErr completes it. It is registered before the write, so a fast reply finds it.
		Channel channel = getChannel();
		ChannelPromise promise = channel.newPromise();
		promise_pool.put(requestId, promise);
		channel.writeAndFlush(msgBB).addListener(f -> {
			if (!f.isSuccess()) {
				response_status_pool.put(requestId, false);
				response_errmsg_pool.put(requestId, String.valueOf(f.cause()));
				releasePromise(requestId);
			}
		});
		// blocks until the response handler, a failed write or an error handler releases the
		// promise, or the wait times out
		awaitPromise(requestId, promise);
		// The outcome was recorded under requestId before the promise was released.
		if(!getRequestResult(requestId)){
			throw new BizLockRemoteException("lock ["+requestId+"] excuate failed:"+getRequestErrInfo(requestId));
		}
    }
    
    public static void dealWithServerErr(String errMsg) {
        // Each waiter gets a failed status and a message before it is woken; removing the entry
        // through the iterator keeps a promise from being completed twice.
        Iterator<String> it = promise_pool.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            response_status_pool.put(key, false);
            // A null cause message is stored as an empty string.
            response_errmsg_pool.put(key, (null != errMsg) ? errMsg : "");
            promise_pool.get(key).setSuccess(null);
            it.remove();
		}
    }
}
