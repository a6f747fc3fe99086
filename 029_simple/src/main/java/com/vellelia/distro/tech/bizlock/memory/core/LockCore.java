/*
 * Keeps every lock in one static map and guards every public operation with the class monitor, so
 * the check-then-put steps of acquire and release cannot interleave. A lock is keyed by its type
 * plus the primary-key tag values, and the reentrant tag values name a holder within it. acquire
 * creates a lock or joins one, release lets LockData drop the holder and removes the lock once its
 * reentrant pool is empty, and renew extends a lock the caller holds. The tag-based calls scan the
 * whole map.
 */
package com.vellelia.distro.tech.bizlock.memory.core;

import com.vellelia.distro.tech.bizlock.api.RWShareModel;
import com.vellelia.distro.tech.bizlock.api.exception.BizLockProcessException;
import com.vellelia.distro.tech.bizlock.api.struct.LockData;
import com.vellelia.distro.tech.bizlock.base.util.LockOptionTool;
import com.vellelia.distro.tech.bizlock.memory.core.util.LockDataMessageBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 内存锁核心：锁 key = 锁类型 + 主键位置的标签值；持有者 = 可重入位置的标签值。
 * 过期的锁不阻塞加锁、不被查到，在访问时清除。
 */
public class LockCore {

    /**
     * Process-wide, so these locks are seen only by code running in this JVM.
     */
    private static final Map<String, LockData> LOCK_POOL = new ConcurrentHashMap<>();

    public static synchronized void acquire(String lockType, String[] shareModel, int[] pkGroups, int[] searchGroups,
            int[] reentrantGroups, String[] tagValues, long expireTimeMs, String... additionInfo) throws BizLockProcessException {
        // Example: type order, pkGroups [0] and tags [1001, u1] give order, the separator, then
        // 1001; any holder of that document competes for this one key.
        String key = buildKey(lockType, pkGroups, tagValues);
        String reentrantKey = LockDataMessageBuilder.pickValues(tagValues, reentrantGroups);
        // findLive drops an expired entry first, so an expired lock is replaced just as if it were
        // absent.
        LockData lockData = findLive(key);
        if (null == lockData) {
            long now = System.currentTimeMillis();
            // Expiry is stored as an absolute time: now plus expireTimeMs.
            LOCK_POOL.put(key, new LockData(key, LockOptionTool.trans4ShareModelStr(shareModel), tagValues, now + expireTimeMs,
                    lockType, reentrantKey, now, additionInfo));
        } else if ((reentrantGroups.length > 0 && lockData.getReentrantPool().containsKey(reentrantKey))
                || (isRead(shareModel) && isRead(LockOptionTool.parseShareModel(lockData.getShared())))) {
            // 同一入口重入，或读锁共享
            lockData.relock(reentrantKey, expireTimeMs);
        } else {
            // Reached when the lock is live and the caller neither holds it through a reentrant
            // key (never possible when no reentrant positions are given) nor asks for a read
            // against a read; for example, a write request on a key held for read fails here.
            throw new BizLockProcessException("锁 [" + key + "] 已被占用", lockData);
        }
    }

    public static synchronized void release(String lockType, String[] shareModel, int[] pkGroups, int[] reentrantGroups,
            String[] tagValues) throws BizLockProcessException {
        String key = buildKey(lockType, pkGroups, tagValues);
        String reentrantKey = LockDataMessageBuilder.pickValues(tagValues, reentrantGroups);
        LockData lockData = findHeld(key, reentrantKey);
        // The lock leaves the map only when its last reentrant holder releases; any other holder
        // keeps it alive.
        if (lockData.release(reentrantKey).getReentrantPool().isEmpty()) {
            LOCK_POOL.remove(key);
        }
    }

    public static synchronized void forceRelease(String lockType, int[] pkGroups, String[] tagValues) throws BizLockProcessException {
        // Removes the lock whatever its holder or expiry; a missing key is not an error.
        LOCK_POOL.remove(buildKey(lockType, pkGroups, tagValues));
    }

    public static synchronized void renew(String lockType, String[] shareModel, int[] pkGroups, int[] searchGroups,
            int[] reentrantGroups, String[] tagValues, long expireTimeMs) throws BizLockProcessException {
        String key = buildKey(lockType, pkGroups, tagValues);
        // Only a current holder may renew, because findHeld throws for an absent, expired or
        // foreign lock.
        findHeld(key, LockDataMessageBuilder.pickValues(tagValues, reentrantGroups)).renew(expireTimeMs);
    }

    public static synchronized void releaseByTags(String[][] tagsCondition) throws BizLockProcessException {
        // queryByTags has already purged the expired entries and returns only live matches, so
        // only those are removed.
        for (LockData lockData : queryByTags(tagsCondition)) {
            LOCK_POOL.remove(lockData.getKey());
        }
    }

    /**
     * tagsCondition[i] 为第 i 个标签位置可接受的值，空数组表示任意值
     */
    public static synchronized List<LockData> queryByTags(String[][] tagsCondition) throws BizLockProcessException {
        List<LockData> result = new ArrayList<>();
        long now = System.currentTimeMillis();
        // An explicit iterator lets expired entries be removed during the same scan.
        for (Iterator<LockData> it = LOCK_POOL.values().iterator(); it.hasNext(); ) {
            LockData lockData = it.next();
            if (lockData.getOutTime() < now) {
                it.remove();
            } else if (matches(lockData.getTagValues(), tagsCondition)) {
                result.add(lockData);
            }
        }
        return result;
    }

    private static boolean matches(String[] tagValues, String[][] tagsCondition) {
        for (int i = 0; i < tagsCondition.length; i++) {
            // A condition position beyond the lock's tags fails unless that group is empty, and
            // tag positions beyond the condition are not checked; for example, the condition
            // [[order], []] matches both the tags [order, u1] and the tags [order].
            if (tagsCondition[i].length > 0 && (i >= tagValues.length || !Arrays.asList(tagsCondition[i]).contains(tagValues[i]))) {
                return false;
            }
        }
        return true;
    }

    private static String buildKey(String lockType, int[] pkGroups, String[] tagValues) {
        return lockType + LockOptionTool.CONN_SEPARATOR + LockDataMessageBuilder.pickValues(tagValues, pkGroups);
    }

    private static LockData findLive(String key) {
        LockData lockData = LOCK_POOL.get(key);
        // The comparison is strict, so a lock whose outTime equals the current millisecond is
        // still live.
        if (null != lockData && lockData.getOutTime() < System.currentTimeMillis()) {
            LOCK_POOL.remove(key);
            return null;
        }
        return lockData;
    }

    private static LockData findHeld(String key, String reentrantKey) throws BizLockProcessException {
        LockData lockData = findLive(key);
        if (null == lockData) {
            throw new BizLockProcessException("锁 [" + key + "] 不存在或已过期");
        }
        // A live lock that only other reentrant keys hold is refused to this caller.
        if (!lockData.getReentrantPool().containsKey(reentrantKey)) {
            throw new BizLockProcessException("锁 [" + key + "] 不由 [" + reentrantKey + "] 持有", lockData);
        }
        return lockData;
    }

    /**
     * 共享模型 [名称, 值, ...] 中含 RW 模型且值为 R
     */
    private static boolean isRead(String[] shareModel) {
        // Walks name/value pairs and ignores an odd trailing entry; for example, [MODEL,
        // LOCK_TYPE_READ] counts as a read, while [MODEL] alone does not.
        for (int i = 0; i + 1 < shareModel.length; i += 2) {
            if (RWShareModel.MODEL.equals(shareModel[i]) && RWShareModel.LOCK_TYPE_READ.equals(shareModel[i + 1])) {
                return true;
            }
        }
        return false;
    }
}
