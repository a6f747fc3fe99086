/*
 * Socket client for the lock service. Each operation turns its arguments into a text request keyed
 * by a request id and sends it through ClientTool.sendMsg. The call then blocks until the reply
 * for that id arrives, the write fails or 30 seconds pass. A negative reply, failed write or
 * timeout surfaces as BizLockRemoteException. Every exception, checked ones such as
 * InterruptedException included, leaves these methods unwrapped.
 */
package com.vellelia.distro.tech.bizlock.socket.impl;

import com.vellelia.distro.tech.bizlock.api.IBizLock;
import com.vellelia.distro.tech.bizlock.api.struct.LockData;
import com.vellelia.distro.tech.bizlock.api.struct.LockOption;
import com.vellelia.distro.tech.bizlock.api.struct.TagsCondition;
import com.vellelia.distro.tech.bizlock.api.util.LockDataTool;
import com.vellelia.distro.tech.bizlock.base.struct.TagOptionTypeEnum;
import com.vellelia.distro.tech.bizlock.base.util.LockOptionTool;
import com.vellelia.distro.tech.bizlock.memory.core.util.LockDataMessageBuilder;
import com.vellelia.distro.tech.bizlock.socket.client.util.ClientTool;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BizLockSocketClient implements IBizLock {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(BizLockSocketClient.class.getName());
    
    public void acquire(String lockType, String[] tagValues, long expireTimeMs, LockOption option, String... additionInfo) {
        try {
            // The clock starts before option parsing, so the logged cost covers building the
            // request as well as the round trip.
            long start = System.currentTimeMillis();
            // Maps each tag option type to an int array; the PRIMARYKEY and REENTRANT entries go
            // into the request id below.
            Map<TagOptionTypeEnum, int[]> tagOptionMap = LockOptionTool.parseLockOption(lockType, option);
            String shareModel = LockOptionTool.parseShareModel(tagValues, option);
            // The request id keys the pending promise and the result maps in ClientTool. The
            // server's reply must carry the same id, or the waiting call is only freed by the
            // timeout.
            String requestId = LockDataMessageBuilder.buildRequestId(lockType, "ACQUIRE", tagValues, tagOptionMap.get(TagOptionTypeEnum.PRIMARYKEY),
                            tagOptionMap.get(TagOptionTypeEnum.REENTRANT));
            // The text is encoded with the platform default charset, which is also how
            // BizLockClientHandler decodes replies.
            ByteBuf msgBB = Unpooled.wrappedBuffer(LockDataMessageBuilder.buildRequestAcquireLockMsg(requestId, lockType, shareModel, tagValues,
                            tagOptionMap, expireTimeMs, additionInfo).getBytes(Charset .defaultCharset()));
            // Blocks for up to 30 seconds. A timeout, failed write or negative reply throws
            // BizLockRemoteException, so the debug line below runs only on success.
            ClientTool.sendMsg(requestId, msgBB);
            LOGGER.debug("lock:" + requestId + " acquire cost time:" + (System.currentTimeMillis()-start) + " ms");
        } catch (Exception e) {
            // ExceptionUtils.rethrow throws the exception as it is, checked or not, without
            // wrapping, so callers can receive InterruptedException although no throws clause
            // declares it.
            ExceptionUtils.rethrow(e);
        }
    }
    
    public void release(String lockType, String[] tagValues, LockOption option) {
        try {
            long start = System.currentTimeMillis();
            Map<TagOptionTypeEnum, int[]> tagOptionMap = LockOptionTool.parseLockOption(lockType, option);
            String shareModel = LockOptionTool.parseShareModel(tagValues, option);
            // Built like the acquire request but with the RELEASE action, and the message carries
            // no expiry or extra info.
            String requestId = LockDataMessageBuilder.buildRequestId(lockType, "RELEASE", tagValues, tagOptionMap.get(TagOptionTypeEnum.PRIMARYKEY),
                            tagOptionMap.get(TagOptionTypeEnum.REENTRANT));
            ByteBuf msgBB = Unpooled.wrappedBuffer(LockDataMessageBuilder.buildRequestReleaseLockMsg(requestId, lockType, shareModel, tagValues,
                            tagOptionMap).getBytes(Charset.defaultCharset()));
            ClientTool.sendMsg(requestId, msgBB);
            LOGGER.debug("lock:" + requestId + " release cost time:" + (System.currentTimeMillis()-start) + " ms");
        } catch (Exception e) {
            ExceptionUtils.rethrow(e);
        }
    }
    
    public void forceRelease(String lockType, String[] tagValues, LockOption option) {
    	try {
            long start = System.currentTimeMillis();
            Map<TagOptionTypeEnum, int[]> tagOptionMap = LockOptionTool.parseLockOption(lockType, option);
            String shareModel = LockOptionTool.parseShareModel(tagValues, option);
            // The message is built the same way as for release; FORCERELEASE appears only as the
            // action passed to buildRequestId.
            String requestId = LockDataMessageBuilder.buildRequestId(lockType, "FORCERELEASE", tagValues, tagOptionMap.get(TagOptionTypeEnum.PRIMARYKEY),
                            tagOptionMap.get(TagOptionTypeEnum.REENTRANT));
            ByteBuf msgBB = Unpooled.wrappedBuffer(LockDataMessageBuilder.buildRequestReleaseLockMsg(requestId, lockType, shareModel, tagValues,
                            tagOptionMap).getBytes(Charset.defaultCharset()));
            ClientTool.sendMsg(requestId, msgBB);
            LOGGER.debug("lock:" + requestId + " release cost time:" + (System.currentTimeMillis()-start) + " ms");
        } catch (Exception e) {
            ExceptionUtils.rethrow(e);
        }
    }
    
    public void renew(String lockType, String[] tagValues, long expireTimeMs, LockOption option) {
        try {
            long start = System.currentTimeMillis();
            Map<TagOptionTypeEnum, int[]> tagOptionMap = LockOptionTool.parseLockOption(lockType, option);
            String shareModel = LockOptionTool.parseShareModel(tagValues, option);
            String requestId = LockDataMessageBuilder.buildRequestId(lockType, "RENEW", tagValues, tagOptionMap.get(TagOptionTypeEnum.PRIMARYKEY),
                            tagOptionMap.get(TagOptionTypeEnum.REENTRANT));
            // Unlike release, the renew message carries expireTimeMs.
            ByteBuf msgBB = Unpooled.wrappedBuffer(LockDataMessageBuilder.buildRequestRenewLockMsg(requestId, lockType, shareModel, tagValues,
                            tagOptionMap, expireTimeMs).getBytes(Charset.defaultCharset()));
            ClientTool.sendMsg(requestId, msgBB);
            LOGGER.debug("lock:" + requestId + " renew cost time:" + (System.currentTimeMillis()-start) + " ms");
        } catch (InterruptedException e) {
            // Only InterruptedException is caught here. Runtime exceptions such as
            // BizLockRemoteException propagate without a catch, so callers see the same exceptions
            // as from the other methods.
            ExceptionUtils.rethrow(e);
        }
    }
    
    public void releaseByTags(TagsCondition tagsCondition) {
        try {
            long start = System.currentTimeMillis();
            String tagStr = LockDataTool.parseTagsCondition(tagsCondition);
            // The id is built from the operation name alone, with no tags, so the tag condition
            // travels only in the message body.
            String requestId = LockDataMessageBuilder.buildRequestId("releaseByTags");
            // RELEASEBYTAGS names the action inside the message, next to the parsed tag condition
            // string.
            ByteBuf msgBB = Unpooled.wrappedBuffer(LockDataMessageBuilder.buildRequestReleaseByTagsMsg(requestId, "RELEASEBYTAGS", tagStr).getBytes(
                            Charset.defaultCharset()));
            ClientTool.sendMsg(requestId, msgBB);
            LOGGER.debug("lock:" + requestId + " releaseByTags cost time:" + (System.currentTimeMillis()-start) + " ms");
        } catch (Exception e) {
            ExceptionUtils.rethrow(e);
        }
    }
    
    @Override
    public List<LockData> queryByTags(TagsCondition tagsCondition) {
        try {
            long start = System.currentTimeMillis();
            String tagStr = LockDataTool.parseTagsCondition(tagsCondition);
            String requestId = LockDataMessageBuilder.buildRequestId("queryByTags");
            // Uses the same builder as releaseByTags, differing only in the QUERYBYTAGS action.
            ByteBuf msgBB = Unpooled.wrappedBuffer(LockDataMessageBuilder.buildRequestReleaseByTagsMsg(requestId, "QUERYBYTAGS", tagStr).getBytes(
                            Charset.defaultCharset()));
            ClientTool.sendMsg(requestId, msgBB);
            LOGGER.debug("lock:" + requestId + " queryByTags cost time:" + (System.currentTimeMillis()-start) + " ms");
        } catch (Exception e) {
            ExceptionUtils.rethrow(e);
        }
        return null;
    }
        
}
