/*
 * Adapts the IBizLock interface to static calls on LockCore. Each lock operation turns the lock
 * type and option into index arrays keyed by TagOptionTypeEnum, derives a share model from the tag
 * values and option, and forwards both to the matching LockCore method. The tag-condition
 * operations skip option parsing and pass the condition's tags straight through. The logger is the
 * class's only field, every exception from LockCore propagates unchanged, and each method logs its
 * elapsed milliseconds only when debug logging is on.
 */
package com.vellelia.distro.tech.bizlock.simple;

import com.vellelia.distro.tech.bizlock.api.IBizLock;
import com.vellelia.distro.tech.bizlock.api.exception.BizLockProcessException;
import com.vellelia.distro.tech.bizlock.api.struct.LockData;
import com.vellelia.distro.tech.bizlock.api.struct.LockOption;
import com.vellelia.distro.tech.bizlock.api.struct.TagsCondition;
import com.vellelia.distro.tech.bizlock.base.struct.TagOptionTypeEnum;
import com.vellelia.distro.tech.bizlock.base.util.LockOptionTool;
import com.vellelia.distro.tech.bizlock.memory.core.LockCore;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 功能：业务单据级客户端<br>
 */
public class BizLockSimpleClient implements IBizLock {
    private static final Logger LOGGER = LoggerFactory.getLogger(BizLockSimpleClient.class);

    @Override
    public void acquire(String lockType, String[] tagValues, long expireTimeMs, LockOption option,
            String... additionInfo) throws BizLockProcessException {
        // Recorded before option parsing, so the logged cost covers parsing as well as the
        // LockCore call.
        long start = System.currentTimeMillis();
        // Map.get returns null for any option type absent from this map, and that null is passed
        // to LockCore as is.
        Map<TagOptionTypeEnum, int[]> tagOptionMap = LockOptionTool.parseLockOption(lockType, option);
        String shareModel = LockOptionTool.parseShareModel(tagValues, option);
        // The share model is resolved in two steps: a string from the tag values and option, then
        // the single-argument overload converts that string into the form LockCore takes.
        LockCore.acquire(lockType, LockOptionTool.parseShareModel(shareModel),
                tagOptionMap.get(TagOptionTypeEnum.PRIMARYKEY), tagOptionMap.get(TagOptionTypeEnum.SEARCH),
                tagOptionMap.get(TagOptionTypeEnum.REENTRANT), tagValues, expireTimeMs, additionInfo);
        // The guard avoids building the concatenated message and running Arrays.toString when
        // debug output is disabled.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("lockType：" + lockType + ",tagValues：" + Arrays.toString(tagValues) + ",acquire cost time:"
                    + (System.currentTimeMillis() - start) + " ms");
        }
    }

    @Override
    public void release(String lockType, String[] tagValues, LockOption option) throws BizLockProcessException {
        long start = System.currentTimeMillis();
        Map<TagOptionTypeEnum, int[]> tagOptionMap = LockOptionTool.parseLockOption(lockType, option);
        String shareModel = LockOptionTool.parseShareModel(tagValues, option);
        // Unlike acquire and renew, release passes no SEARCH indexes, only the primary-key and
        // reentrant ones.
        LockCore.release(lockType, LockOptionTool.parseShareModel(shareModel),
                tagOptionMap.get(TagOptionTypeEnum.PRIMARYKEY), tagOptionMap.get(TagOptionTypeEnum.REENTRANT),
                tagValues);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("lockType：" + lockType + ",tagValues：" + Arrays.toString(tagValues) + ",release cost time:"
                    + (System.currentTimeMillis() - start) + " ms");
        }
    }

    @Override
    public void forceRelease(String lockType, String[] tagValues, LockOption option) throws BizLockProcessException {
        long start = System.currentTimeMillis();
        Map<TagOptionTypeEnum, int[]> tagOptionMap = LockOptionTool.parseLockOption(lockType, option);
        // Force release skips both share-model parsing and the reentrant indexes, handing LockCore
        // only the primary-key indexes and the tag values.
        LockCore.forceRelease(lockType, tagOptionMap.get(TagOptionTypeEnum.PRIMARYKEY), tagValues);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("lockType：" + lockType + ",tagValues：" + Arrays.toString(tagValues)
                    + ",forceRelease cost time:" + (System.currentTimeMillis() - start) + " ms");
        }
    }

    @Override
    public void renew(String lockType, String[] tagValues, long expireTimeMs, LockOption option)
            throws BizLockProcessException {
        long start = System.currentTimeMillis();
        Map<TagOptionTypeEnum, int[]> tagOptionMap = LockOptionTool.parseLockOption(lockType, option);
        String shareModel = LockOptionTool.parseShareModel(tagValues, option);
        // Takes the same arguments as acquire except the additional info, with expireTimeMs as the
        // new expiry.
        LockCore.renew(lockType, LockOptionTool.parseShareModel(shareModel),
                tagOptionMap.get(TagOptionTypeEnum.PRIMARYKEY), tagOptionMap.get(TagOptionTypeEnum.SEARCH),
                tagOptionMap.get(TagOptionTypeEnum.REENTRANT), tagValues, expireTimeMs);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("lockType：" + lockType + ",tagValues：" + Arrays.toString(tagValues) + ",renew cost time:"
                    + (System.currentTimeMillis() - start) + " ms");
        }
    }

    /**
     * A null tagsCondition throws NullPointerException at getTags before LockCore is reached.
     */
    public void releaseByTags(TagsCondition tagsCondition) throws BizLockProcessException {
        long start = System.currentTimeMillis();
        LockCore.releaseByTags(tagsCondition.getTags());
        if (LOGGER.isDebugEnabled()) {
            // Arrays.deepToString prints nested arrays element by element instead of as object
            // references.
            LOGGER.debug("tagsCondition：" + Arrays.deepToString(tagsCondition.getTags()) + ",releaseByTags cost time:"
                    + (System.currentTimeMillis() - start) + " ms");
        }
    }

    public List<LockData> queryByTags(TagsCondition tagsCondition) throws BizLockProcessException {
        List<LockData> lockDataList = null;
        long start = System.currentTimeMillis();
        lockDataList = LockCore.queryByTags(tagsCondition.getTags());
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("tagsCondition：" + Arrays.deepToString(tagsCondition.getTags()) + ",queryByTags cost time:"
                    + (System.currentTimeMillis() - start) + " ms");
        }
        // Returns the list exactly as LockCore produced it, with no copying or filtering here.
        return lockDataList;
    }
}
