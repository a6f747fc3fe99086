/*
 * Makes a four-character image captcha: it picks random characters from a 32-character set, stores
 * the text in the HTTP session under KEY_VERIFY_CODE_IN_SESSION, then draws them on an 80 by 30
 * white image over eight random lines and returns the PNG bytes in a ByteArrayOutputStream. A
 * later request can compare user input with the session value.
 */
package com.vellelia.distro.prod.wechat.cp.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

/**
 * 图片验证码: 生成验证码并保存在会话中, 返回 PNG 图片.
 */
public class CreateImage {

    /**
     * Prefixed with the class name so the attribute is unlikely to clash with other session keys;
     * readers should use this constant.
     */
    public static final String KEY_VERIFY_CODE_IN_SESSION = CreateImage.class.getName() + ".VERIFY_CODE";

    private static final String CHARS = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";
    private static final int CODE_LENGTH = 4;
    private static final int WIDTH = 80;
    private static final int HEIGHT = 30;
    /**
     * SecureRandom, so a code cannot be predicted from earlier ones.
     */
    private static final Random RANDOM = new SecureRandom();

    /**
     * 生成新的验证码, 保存到会话, 返回包含 PNG 图片的 ByteArrayOutputStream
     */
    public static OutputStream generator(HttpServletRequest request) throws IOException {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < CODE_LENGTH; i++) {
            code.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        // getSession(true) creates a session when none exists; each new image replaces any earlier
        // code stored there.
        request.getSession(true).setAttribute(KEY_VERIFY_CODE_IN_SESSION, code.toString());

        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        // 干扰线
        for (int i = 0; i < 8; i++) {
            // Colour channels stay below 200, so the lines stand out from the white ground.
            g.setColor(new Color(RANDOM.nextInt(200), RANDOM.nextInt(200), RANDOM.nextInt(200)));
            g.drawLine(RANDOM.nextInt(WIDTH), RANDOM.nextInt(HEIGHT), RANDOM.nextInt(WIDTH), RANDOM.nextInt(HEIGHT));
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 22));
        for (int i = 0; i < code.length(); i++) {
            // Channels below 120 keep each glyph darker than most noise lines, whose channels
            // reach up to 199.
            g.setColor(new Color(RANDOM.nextInt(120), RANDOM.nextInt(120), RANDOM.nextInt(120)));
            // Each glyph sits 18 px right of the last: x is 6, 24, 42 and 60 for the four
            // characters, on baseline 23 of the 30 px height.
            g.drawString(String.valueOf(code.charAt(i)), 6 + i * 18, 23);
        }
        g.dispose();

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        ImageIO.write(image, "png", os);
        // Returned as OutputStream; callers cast it to ByteArrayOutputStream to reach the bytes.
        return os;
    }
}
