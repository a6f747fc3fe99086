/*
 * Holds one lock's state: key, tag values, creation and expiry times, share model, lock type,
 * extra info, and a count of holds per reentrant key. The full constructor records one hold for
 * its reentrant key; relock adds a hold and pushes expiry forward, renew only pushes expiry, and
 * release drops one hold and removes the key when its count reaches zero. Expiry set by relock and
 * renew is an absolute epoch-millisecond time.
 */
package com.vellelia.distro.tech.bizlock.api.struct;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 锁的对象模型
 */
public class LockData {
    // 锁的全局key
    private String key;
    // 向量值
    private String[] tagValues;
    // 创建时间
    private long createTime;
    // 过期时间
    private long outTime;
    // 共享模型
    private String shared;
    // 锁的类型
    private String lockType;
    // 锁的扩展信息，可自定义使用
    private String[] additionInfo;
    // 持有锁的入口
    private final Map<String, Integer> reentrantPool = new ConcurrentHashMap<>(LockConstant.INIT_REENTRANT_POOL_SIZE);

    /**
     * Leaves every field unset and the hold map empty; the setters fill the other fields but
     * cannot add holds.
     */
    public LockData() {}

    /**
     * outTime is stored as given, not added to the current time as relock and renew do; a null
     * reentrantKey throws NullPointerException because ConcurrentHashMap rejects null keys.
     */
    public LockData(String key, String shared, String[] tagValues, long outTime, String lockType, String reentrantKey, long createTime, String... additionInfo) {
        this.key = key;
        this.shared = shared;
        this.tagValues = tagValues;
        this.outTime = outTime;
        this.createTime = createTime;
        this.lockType = lockType;
        // 入口的进入次数加1
        this.reentrantPool.put(reentrantKey, this.reentrantPool.computeIfAbsent(reentrantKey, k -> 0) + 1);
        this.additionInfo = additionInfo;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getKey() {
        return key;
    }

    public String getShared() {
        return shared;
    }

    public String[] getTagValues() {
        return tagValues;
    }

    public long getOutTime() {
        return outTime;
    }

    public String getLockType() {
        return lockType;
    }

    public String[] getAdditionInfo() {
        return additionInfo;
    }

    public void setAdditionInfo(String[] additionInfo) {
        this.additionInfo = additionInfo;
    }

    public LockData relock(String reentrantKey, long duration) {
        // 入口的进入次数加1
        this.reentrantPool.put(reentrantKey, this.reentrantPool.computeIfAbsent(reentrantKey, k -> 0) + 1);
        // Example: a current time of 1000 ms and a duration of 30000 give outTime 31000, replacing
        // the old expiry rather than extending it.
        this.outTime = System.currentTimeMillis() + duration;
        return this;
    }

    public LockData renew(long duration) {
        this.outTime = System.currentTimeMillis() + duration;
        return this;
    }

    public LockData release(String reentrantKey) {
        // The key must already hold a count: for an absent key get returns null and unboxing it
        // throws NullPointerException. Example: count 2 becomes 1 and stays; count 1 becomes 0 and
        // the key is removed.
        int count = this.reentrantPool.get(reentrantKey);
        count--;
        if (count <= 0) {
            this.reentrantPool.remove(reentrantKey);
        } else {
            this.reentrantPool.put(reentrantKey, count);
        }
        return this;
    }

    /**
     * Returns the live map, so changes through it alter this lock's hold counts.
     */
    public Map<String, Integer> getReentrantPool() {
        return reentrantPool;
    }

    @Override
    public String toString() {
        return "LockData{" +
                "key='" + key + '\'' +
                ", tagValues=" + Arrays.toString(tagValues) +
                ", createTime=" + createTime +
                ", outTime=" + outTime +
                ", shared='" + shared + '\'' +
                ", lockType='" + lockType + '\'' +
                ", additionInfo=" + Arrays.toString(additionInfo) +
                ", reentrantPool=" + reentrantPool +
                '}';
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setTagValues(String[] tagValues) {
        this.tagValues = tagValues;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setOutTime(long outTime) {
        this.outTime = outTime;
    }

    public void setShared(String shared) {
        this.shared = shared;
    }

    public void setLockType(String lockType) {
        this.lockType = lockType;
    }
}
