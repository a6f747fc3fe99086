/*
 * Serves the captcha and binding endpoints that link an enterprise WeChat user to an operator
 * account. A client first loads the captcha image from getVerifyImage, which CreateImage.generator
 * builds from the request. It can poll getCheckCode to see whether a code is held in the session.
 * bandOperator then checks the submitted captcha and the operator's password. It binds the WeChat
 * user id, taken from the CpUserInfo that WxCpAuthController stores in the session, to the
 * operator code.
 */
package com.vellelia.distro.prod.wechat.cp.controller;

import com.vellelia.distro.prod.wechat.cp.struc.CpUserInfo;
import com.vellelia.distro.prod.wechat.cp.util.BandingWeChatUserUtil;
import com.vellelia.distro.prod.wechat.cp.util.CreateImage;
import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.SessionUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import me.chanjar.weixin.common.error.WxErrorException;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class BandingWeChatUserController {

    /**
     * 绑定操作员检查
     * @param request
     * @param captcha
     * @param code
     * @param password
     * @return
     * @throws WxErrorException
     */
    @RequestMapping(path = "/wechat/bandingoperator", produces = "application/json;charset=utf-8")
    public static String bandOperator(HttpServletRequest request, @RequestParam(value = "checkcode") String captcha,
                         @RequestParam(value = "userCode") String code, @RequestParam(value = "password") String password) throws WxErrorException {
        // The string returned by the lambda becomes the JSON response, so failed checks return a
        // message instead of throwing.
        return SessionUtils.processWithContext("", ctx -> {
            /**
             * 验证checkCode是否正确
             */
            boolean msgId = BandingWeChatUserUtil.checkVerifyCode(captcha, request);
            if (!msgId) {
                return "验证码错误";
            }

            /**
             * 判断用户密码是否正确
             */
            Map<String, Object> checkPassword = BandingWeChatUserUtil.checkPassword(ctx, code, password);
            // Unboxing fails with a NullPointerException if the result map has no statu entry.
            boolean isSuccess = (boolean) checkPassword.get("statu");
            if (!isSuccess) {
                return "密码错误";
            }

            /**
             * 在yigo中进行用户微信信息的绑定
             */
            HttpSession session = request.getSession();
            // Set by the OAuth endpoints; a session that never passed through them has no user
            // here.
            CpUserInfo cpUser = (CpUserInfo)session.getAttribute(CpUserInfo.WX_CP_USER);
            if (null == cpUser) {
                throw new RuntimeException("未找到微信用户代码");
            }
            return BandingWeChatUserUtil.bandingOperator(ctx, cpUser.getUserId(), code);
        });
    }

    /**
     * 提供 ajax 模式的图片验证码
     * @param request http 的请求对象
     * @param res http 的返回对象
     * @param session 会话
     * @throws Exception
     */
    @RequestMapping(path = "/wechat/getVerifyImage")
    public void getVerifyImage(HttpServletRequest request, HttpServletResponse res, HttpSession session) throws Exception {
        // The cast requires generator to return a ByteArrayOutputStream. The bytes are copied out
        // before the stream is closed.
        OutputStream os = CreateImage.generator(request);
        byte[] bytes = ((ByteArrayOutputStream) os).toByteArray();
        try {
            os.close();
        } catch (IOException e) {
        }
        res.setHeader("contentType", "text/html; charset=utf-8");
        res.setContentType("image/png");
        res.setContentLength(bytes.length);
        res.getOutputStream().write(bytes);
    }

    /**
     * 提供 ajax 模式的验证码状态（是否已生成）
     * @param session
     * @return
     */
    @RequestMapping(path = "/wechat/getCheckCode")
    public Object getCheckCode(HttpSession session) {
        // Reports only whether a code is present, never its value.
        return session.getAttribute(CreateImage.KEY_VERIFY_CODE_IN_SESSION) != null;
    }
}
