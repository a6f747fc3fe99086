package com.vellelia.distro.tech.bizlock.api;

import com.vellelia.distro.tech.bizlock.api.exception.BizLockProcessException;
import com.vellelia.distro.tech.bizlock.api.struct.LockData;
import com.vellelia.distro.tech.bizlock.api.struct.LockOption;
import com.vellelia.distro.tech.bizlock.api.struct.TagsCondition;

import java.util.List;

/**
 * 业务锁中心
 *
 */
public interface IBizLock {
    /**
     * 加锁
     *
     * @param reentrantKey  可重入标志（区分同一个锁类型的不同申请）
     * @param tagsValue     具体标签值
     * @param expireTimeMs  过期时间
     * @param shareModel    共享模型
     * @param lockTypeOrgin 锁类型
     * @throws BizLockProcessException 加锁失败
     */
    void acquire(String reentrantKey, String[] tagsValue, long expireTimeMs, LockOption shareModel, String... lockTypeOrgin) throws BizLockProcessException;

    /**
     * 解锁
     *
     * @param reentrantKey  可重入标志（区分同一个锁类型的不同申请）
     * @param tagsValue     具体标签值
     * @param shareModel    共享模型
     * @throws BizLockProcessException 解锁失败
     */
    void release(String reentrantKey, String[] tagsValue, LockOption shareModel) throws BizLockProcessException;
    /**
     * Takes the same arguments as release. The parameter named shareModel is a LockOption, so it
     * carries the whole list of TagOption entries for the call, both tag data options and share
     * models, not a single AbstractShareModel. acquire takes the lock types as varargs, so it can
     * also be called with none.
     */
    void forceRelease(String reentrantKey, String[] tagsValue, LockOption shareModel) throws BizLockProcessException;

    /**
     * 续锁
     *
     * @param reentrantKey  可重入标志（区分同一个锁类型的不同申请）
     * @param tagsValue     具体标签值
     * @param expireTimeMs  过期时间
     * @param shareModel    共享模型
     * @throws BizLockProcessException 续锁失败
     */
    void renew(String reentrantKey, String[] tagsValue, long expireTimeMs, LockOption shareModel) throws BizLockProcessException;

    /**
     * 根据传入的标签解锁
     *
     * @param tagsCondition 标签数据
     * @throws BizLockProcessException 解锁失败
     */
    void releaseByTags(TagsCondition tagsCondition) throws BizLockProcessException;

    /**
     * 根据传入的标签查询锁
     *
     * @param tagsCondition 标签数据
     * @return 标签对应的锁
     * @throws BizLockProcessException 查询失败
     */
    List<LockData> queryByTags(TagsCondition tagsCondition) throws BizLockProcessException;
}
