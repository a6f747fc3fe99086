/*
 * Initial sizes for the lock module's pools and indexes, kept as shared constants. Most are boxed
 * Short values; INIT_TAG_DEFAULT_SIZE is a plain int.
 */
package com.vellelia.distro.tech.bizlock.api.struct;

/**
 * 锁常量
 */
public class LockConstant {
    /**
     * 16进制编码 0x7fff00
     */
    public static final Integer INIT_LOCK_POOL_SIZE = 8388352;
    /**
     * 16进制编码 0x7fff
     */
    public static final Short INIT_LOCKTYPE_PK_POOL_SIZE = 32767;
    /**
     * 16进制编码 40
     */
    public static final Short INIT_REENTRANT_POOL_SIZE = 64;
    /**
     * 16进制编码 80
     */
    public static final Short INIT_LOCKTYPE_SIZE = 128;
    /**
     * 16进制编码 100
     */
    public static final Short INIT_PKSHARD_SIZE = 256;
    /**
     * 16进制编码 100
     */
    public static final Short INIT_PKROM_SIZE = 256;
    /**
     * 16进制编码 20
     */
    public static final Short INIT_TAG_INDEX_SIZE = 32;
    /**
     * 默认tag索引的数量
     */
    public static final int INIT_TAG_DEFAULT_SIZE = 64;
    /**
     * Its length comes from INIT_TAG_INDEX_SIZE, unboxed from Short to 32, and every element
     * starts at zero until code writes into it.
     */
    public static final int[] TAG_CUSTOM_SIZE = new int[INIT_TAG_INDEX_SIZE];
}
