/*
 * Pairs each error code with its message and builds a code-to-message map once, when the enum
 * class is initialized, so a message can be looked up by number alone.
 */
package com.vellelia.distro.prod.wechat.common.enums;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * 企业微信扩展工程的异常
 */
public enum YigoWxCpErrorMsgEnum {
    CODE_500(500, "系统内部错误"),
    CODE_1001(1001, "数据库查询异常"),
    CODE_1002(1002, "数据库执行异常"),
    CODE_1003(1003, "请求参数非法"),
    CODE_1004(1004, "验证码错误"),
    CODE_1005(1005, "密码错误"),
    CODE_1006(1006, "未找到微信用户代码"),
    CODE_1007(1007, "未找到应用"),
    CODE_1008(1008, "未绑定操作员"),
    CODE_1010(1010, "请求参数非法,未获取到应用ID"),
    CODE_1011(1011, "获取部门列表异常"),
    ;

    private final int code;
    private final String msg;

    YigoWxCpErrorMsgEnum(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * Filled by the static block below; enum constants exist before that block runs, so values()
     * returns every constant. Codes are all distinct, so no entry overwrites another.
     */
    final static Map<Integer, String> valueMap;

    static {
        valueMap = Maps.newHashMap();
        final YigoWxCpErrorMsgEnum[] val = YigoWxCpErrorMsgEnum.values();
        for (YigoWxCpErrorMsgEnum value : val) {
            valueMap.put(value.code, value.msg);
        }
    }

    /**
     * Returns null for a code with no constant, for example 1009.
     */
    public static String getMsgByCode(int code) {
        return valueMap.get(code);
    }

}
