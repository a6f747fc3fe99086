/*
 * Runs the lock operations as HTTP calls to a remote lock service. Each method turns its arguments
 * into a request message with LockDataMessageBuilder and posts it through HttpClientTool to one of
 * the paths in LockHttpConstant. The per-lock methods share one pipeline: parse the option into
 * per-tag index arrays, derive a request id and share model, build the message, then send it. The
 * tag-based methods instead build their message from a serialized tags condition. No state is kept
 * between calls, and each method catches only BizLockProcessException and rethrows it unchanged.
 */
package com.vellelia.distro.tech.bizlock.http.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.vellelia.distro.tech.bizlock.api.IBizLock;
import com.vellelia.distro.tech.bizlock.api.exception.BizLockProcessException;
import com.vellelia.distro.tech.bizlock.api.struct.LockData;
import com.vellelia.distro.tech.bizlock.api.struct.LockOption;
import com.vellelia.distro.tech.bizlock.api.struct.TagsCondition;
import com.vellelia.distro.tech.bizlock.api.util.LockDataTool;
import com.vellelia.distro.tech.bizlock.base.struct.TagOptionTypeEnum;
import com.vellelia.distro.tech.bizlock.base.util.LockOptionTool;
import com.vellelia.distro.tech.bizlock.http.client.cfg.LockHttpConstant;
import com.vellelia.distro.tech.bizlock.http.client.util.HttpClientTool;
import com.vellelia.distro.tech.bizlock.memory.core.util.LockDataMessageBuilder;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BizLockHttpClient implements IBizLock {

    private static final Logger LOGGER = LoggerFactory.getLogger(BizLockHttpClient.class);

    /**
     * The result of sendPost is discarded, so acquire reports a failure only by throwing.
     * expireTimeMs and additionInfo are used only inside the message.
     */
    @Override
    public void acquire(String lockType, String[] tagValues, long expireTimeMs, LockOption option, String... additionInfo) {
        try {
            // The start time is taken before parsing, so the logged cost covers message building
            // and the HTTP round trip.
            long start = System.currentTimeMillis();
            // The map ties option kinds to index arrays. The PRIMARYKEY and REENTRANT entries feed
            // the request id, and the whole map goes into the message.
            Map<TagOptionTypeEnum, int[]> tagOptionMap = LockOptionTool.parseLockOption(lockType, option);
            // The operation label "ACQUIRE" is part of the inputs to the id, alongside the lock
            // type, tag values and selected index arrays.
            String requestId = LockDataMessageBuilder.buildRequestId(lockType, "ACQUIRE", tagValues, tagOptionMap.get(TagOptionTypeEnum.PRIMARYKEY), tagOptionMap.get(TagOptionTypeEnum.REENTRANT));
            String shareModel = LockOptionTool.parseShareModel(tagValues, option);
            String msg = LockDataMessageBuilder.buildRequestAcquireLockMsg(requestId, lockType, shareModel,
                    tagValues, tagOptionMap, expireTimeMs, additionInfo);
            // The built message goes through parseMsgStr before it is posted as the request body.
            HttpClientTool.sendPost(LockHttpConstant.LOCK_ACQUIRE_METHOD, LockDataMessageBuilder.parseMsgStr(msg));
            LOGGER.debug("lock:" + requestId + " acquire cost time:" + (System.currentTimeMillis() - start) + " ms");
        } catch (BizLockProcessException e) {
            // ExceptionUtils.rethrow throws the checked exception without wrapping it, so it
            // escapes a method that does not declare it. Control never continues past this call.
            ExceptionUtils.rethrow(e);
        }
    }

    @Override
    public void release(String lockType, String[] tagValues, LockOption option) {
        try {
            long start = System.currentTimeMillis();
            Map<TagOptionTypeEnum, int[]> tagOptionMap = LockOptionTool.parseLockOption(lockType, option);
            String requestId = LockDataMessageBuilder.buildRequestId(lockType, "RELEASE", tagValues, tagOptionMap.get(TagOptionTypeEnum.PRIMARYKEY), tagOptionMap.get(TagOptionTypeEnum.REENTRANT));
            String shareModel = LockOptionTool.parseShareModel(tagValues, option);
            String msg = LockDataMessageBuilder.buildRequestReleaseLockMsg(requestId, lockType, shareModel,
                    tagValues, tagOptionMap);
            HttpClientTool.sendPost(LockHttpConstant.LOCK_RELEASE_METHOD, LockDataMessageBuilder.parseMsgStr(msg));
            LOGGER.debug("lock:" + requestId + " release cost time:" + (System.currentTimeMillis() - start) + " ms");
        } catch (BizLockProcessException e) {
            ExceptionUtils.rethrow(e);
        }
    }

    /**
     * Builds the same id, with label "RELEASE", and the same message as release. Only the target
     * path differs, so any difference in behaviour comes from the server side of that endpoint.
     */
    @Override
    public void forceRelease(String lockType, String[] tagValues, LockOption option) {
        try {
            long start = System.currentTimeMillis();
            Map<TagOptionTypeEnum, int[]> tagOptionMap = LockOptionTool.parseLockOption(lockType, option);
            String requestId = LockDataMessageBuilder.buildRequestId(lockType, "RELEASE", tagValues, tagOptionMap.get(TagOptionTypeEnum.PRIMARYKEY), tagOptionMap.get(TagOptionTypeEnum.REENTRANT));
            String shareModel = LockOptionTool.parseShareModel(tagValues, option);
            String msg = LockDataMessageBuilder.buildRequestReleaseLockMsg(requestId, lockType, shareModel,
                    tagValues, tagOptionMap);
            HttpClientTool.sendPost(LockHttpConstant.LOCK_FORCE_RELEASE_METHOD, LockDataMessageBuilder.parseMsgStr(msg));
            LOGGER.debug("lock:" + requestId + " release cost time:" + (System.currentTimeMillis() - start) + " ms");
        } catch (BizLockProcessException e) {
            ExceptionUtils.rethrow(e);
        }
    }

    @Override
    public void renew(String lockType, String[] tagValues, long expireTimeMs, LockOption option) {
        try {
            long start = System.currentTimeMillis();
            Map<TagOptionTypeEnum, int[]> tagOptionMap = LockOptionTool.parseLockOption(lockType, option);
            String shareModel = LockOptionTool.parseShareModel(tagValues, option);
            String requestId = LockDataMessageBuilder.buildRequestId(lockType, "RENEW", tagValues, tagOptionMap.get(TagOptionTypeEnum.PRIMARYKEY), tagOptionMap.get(TagOptionTypeEnum.REENTRANT));
            // The renew message carries the new expireTimeMs along with the same tag data used by
            // acquire and release.
            String msg = LockDataMessageBuilder.buildRequestRenewLockMsg(requestId, lockType, shareModel, tagValues, tagOptionMap, expireTimeMs);
            HttpClientTool.sendPost(LockHttpConstant.LOCK_RENEW_METHOD, LockDataMessageBuilder.parseMsgStr(msg));
            LOGGER.debug("lock:" + requestId + " renew cost time:" + (System.currentTimeMillis() - start) + " ms");
        } catch (BizLockProcessException e) {
            ExceptionUtils.rethrow(e);
        }
    }

    @Override
    public void releaseByTags(TagsCondition tagsCondition) {
        try {
            long start = System.currentTimeMillis();
            // There is no lock type here, so no option parsing happens; the whole condition is
            // flattened into one string.
            String tagStr = LockDataTool.parseTagsCondition(tagsCondition);
            // The id comes from the clock in milliseconds: for example, start = 1000 gives
            // "releaseByTags-1000". Two calls in the same millisecond therefore share an id.
            String requestId = "releaseByTags-" + start;
            // This uses the same builder as queryByTags, and the operation label tells the two
            // requests apart.
            String msg = LockDataMessageBuilder.buildRequestReleaseByTagsMsg(requestId, "RELEASEBYTAGS", tagStr);
            HttpClientTool.sendPost(LockHttpConstant.LOCK_RELEASEBYTAGS_METHOD, LockDataMessageBuilder.parseMsgStr(msg));
            LOGGER.debug("lock:" + requestId + " releaseByTags cost time:" + (System.currentTimeMillis() - start) + " ms");
        } catch (BizLockProcessException e) {
            ExceptionUtils.rethrow(e);
        }
    }

    @Override
    public List<LockData> queryByTags(TagsCondition tagsCondition) throws BizLockProcessException {
        // After a normal run this holds the parsed list. A caught exception is rethrown before the
        // return is reached.
        List<LockData> lockDataList = null;
        try {
            long start = System.currentTimeMillis();
            String tagStr = LockDataTool.parseTagsCondition(tagsCondition);
            String requestId = "releaseByTags-" + start;
            String msg = LockDataMessageBuilder.buildRequestReleaseByTagsMsg(requestId, "QUERYBYTAGS", tagStr);
            // The cast expects this endpoint to answer with a JSON array. Any other response type
            // raises a ClassCastException, which the catch below does not handle.
            JSONArray response = (JSONArray)HttpClientTool.sendPost(LockHttpConstant.LOCK_QUERYBYTAGS_METHOD, LockDataMessageBuilder.parseMsgStr(msg));
            // The array is written back to JSON text and parsed again as LockData objects, so
            // fields are matched by name.
            lockDataList = JSON.parseArray(JSONArray.toJSONString(response), LockData.class);
            LOGGER.debug("lock:" + requestId + " queryByTags cost time:" + (System.currentTimeMillis() - start) + " ms");
        } catch (BizLockProcessException e) {
            ExceptionUtils.rethrow(e);
        }
        // Any exception from sendPost or the parsing above propagates out of this method instead
        // of producing a partial result.
        return lockDataList;
    }
}
