/*
 * Builds WxErrorException values carrying codes from YigoWxCpErrorMsgEnum, so failures reach
 * callers in the WeChat SDK's own error form.
 */
package com.vellelia.distro.prod.wechat.common.util;

import com.vellelia.distro.prod.wechat.common.enums.YigoWxCpErrorMsgEnum;

import me.chanjar.weixin.common.error.WxError;
import me.chanjar.weixin.common.error.WxErrorException;

public class WxErrorBuilderUtil {

    public static Throwable builder(Throwable e) {
        // An existing WxErrorException is returned unchanged. Any other throwable is replaced by a
        // code 500 error, and its own message and cause are not kept.
        if (e instanceof WxErrorException) {
            return e;
        } else {
            WxError wxError = WxError.builder()
                    .errorCode(YigoWxCpErrorMsgEnum.CODE_500.getCode())
                    .errorMsg(YigoWxCpErrorMsgEnum.CODE_500.getMsg()).build();
            return new WxErrorException(wxError);
        }

    }

    public static WxErrorException builder(YigoWxCpErrorMsgEnum msgEnum) {
        WxError wxError = WxError.builder()
                .errorCode(msgEnum.getCode())
                .errorMsg(msgEnum.getMsg()).build();
        return new WxErrorException(wxError);
    }

    /**
     * Uses code 500 with the caller's message in place of the enum's default text.
     */
    public static WxErrorException builder(String msg) {
        WxError wxError = WxError.builder()
                .errorCode(YigoWxCpErrorMsgEnum.CODE_500.getCode())
                .errorMsg(msg).build();
        return new WxErrorException(wxError);
    }
}
