/*
 * Mutable pair of a success flag and an Object payload whose type is not fixed by this class.
 */
package com.vellelia.distro.prod.wechat.common.struc;

/**
 * 企业微信工具接口的返回结果
 */
public class WechatResult {

    private boolean success;
    private Object data;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
