package com.vellelia.distro.tech.bizlock.base.struct;

/**
 * 用于 描述 标记的各类型配置
 */
public enum TagOptionTypeEnum {

    /**
     * 主键类型 - 成组标记
     */
    PRIMARYKEY,

    /**
     * 低敏感，用于检索用的
     */
    SEARCH,

    /**
     * 用于该标记的锁，是否 可重入
     */
    REENTRANT,

}
