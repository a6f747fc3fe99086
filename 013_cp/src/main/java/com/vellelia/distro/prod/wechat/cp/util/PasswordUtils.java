/*
 * Builds a random password of the given length from a 56-character set with SecureRandom.
 */
package com.vellelia.distro.prod.wechat.cp.util;

import java.security.SecureRandom;
import java.util.Random;

/**
 * 密码工具
 */
public class PasswordUtils {

    private static final String CHARS = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final Random RANDOM = new SecureRandom();

    /**
     * 生成指定长度的随机密码
     */
    public static String randomPassword(int length) {
        // Length 0 gives an empty string; a negative length makes this constructor throw
        // NegativeArraySizeException.
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
