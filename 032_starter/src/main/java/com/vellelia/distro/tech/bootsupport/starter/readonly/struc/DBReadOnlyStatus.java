/*
 * Lists the two outcomes a database read-only check can report.
 */
package com.vellelia.distro.tech.bootsupport.starter.readonly.struc;

public enum DBReadOnlyStatus {
    /**
     * 正常可用
     */
    OK,
    /**
     * 发生错误, 可能是当前数据库正处于只读模式
     */
    ERROR
}
