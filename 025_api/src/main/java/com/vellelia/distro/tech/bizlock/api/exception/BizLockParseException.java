/*
 * Checked exception for malformed data; every instance carries the same fixed message and no
 * cause.
 */
package com.vellelia.distro.tech.bizlock.api.exception;

/**
 * 数据解析异常
 *
 */
public class BizLockParseException extends Exception {

    private static final long serialVersionUID = 202110151822000002L;


    public BizLockParseException() {
      super("数据格式异常");
    }
}
