/*
 * Signs enterprise WeChat users into the backend through OAuth2. getCpUserInfo answers an AJAX
 * call: it returns either the user found by the single sign-on check, caching it in the session,
 * or a WeChat authorization URL to redirect to. intoYigo is the browser entry point. It takes the
 * user from the session or the sign-on check, finds the bound operator and logs that operator in
 * without a password. It then passes the client id in a cookie and a query parameter and redirects
 * to the mobile or PC home page. Any failure becomes a redirect to wechat/error.html with the
 * error text and a login URL.
 */
package com.vellelia.distro.prod.wechat.cp.controller;

import com.vellelia.distro.prod.wechat.common.enums.YigoWxCpErrorMsgEnum;
import com.vellelia.distro.prod.wechat.common.util.WxErrorBuilderUtil;
import com.vellelia.distro.prod.wechat.cp.db.CpAppUserDB;
import com.vellelia.distro.prod.wechat.cp.struc.CpOauthResultVo;
import com.vellelia.distro.prod.wechat.cp.struc.CpUserInfo;
import com.vellelia.distro.prod.wechat.cp.util.CpAppHelper;
import com.vellelia.distro.prod.wechat.cp.util.UrlParams;
import com.vellelia.distro.prod.wechat.cp.util.WxUtils;
import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.SessionUtils;
import com.vellelia.yes.common.util.StringUtil;
import com.vellelia.yigo.mid.para.SysPara;
import com.vellelia.yigo.mid.rsa.RSAMidUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import me.chanjar.weixin.common.error.WxError;
import me.chanjar.weixin.common.error.WxErrorException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 企业微信OAuth2认证Controller
 *
 */
@RestController
public class WxCpAuthController {

    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Name used for both the cookie and the query parameter that carry the client id.
     */
    private static final String CLIENT_ID = "clientID";
    private static final String M_HOME_PATH = "wx_cp_m_home.html";
    private static final String PC_HOME_PATH = "wx_cp_main_pure.page";

    /**
     * 根据免登授权码获取当前社交用户
     * @param appAgentId
     * @param request
     * @return
     * @throws IOException
     */
    @PostMapping(path = "/wechat/cpoauth/action/{agentId}", produces = "application/json;charset=utf-8")
    public CpOauthResultVo getCpUserInfo(@PathVariable("agentId") Integer appAgentId, HttpServletRequest request) throws IOException {
        // A non-null user means the check succeeded. The session copy is what the binding
        // controller and intoYigo read later.
        CpUserInfo user = CpAppHelper.webPageOAuth2SSOCheck(appAgentId, request);
        if (null != user) {
            // 将当前用户放入session中
            request.getSession().setAttribute(CpUserInfo.WX_CP_USER, user);
            return new CpOauthResultVo(true, user, null);
        }

        // The optional referUrl request parameter is passed on to the authorization URL builder.
        String referUrl = request.getParameter("referUrl");
        String redirectUrl = CpAppHelper.buildWxOauthRequestUrl(appAgentId, request, referUrl);
        return new CpOauthResultVo(false, null, redirectUrl);
    }

    /**
     * yigo入口
     * @param req
     * @param resp
     * @throws IOException
     */
    @RequestMapping("/wechat/cpoauth/intoyigo")
    public void intoYigo(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Mode 2 is mobile and mode 1 is PC. It is set before the try, so the catch block can
        // build its login URL even after an early failure, in which case it uses the mobile page.
        int loginMode = 2;          // 默认为手机登录
        String servletUrl = WxUtils.getServletUrl(req);
        String wxCpAgentId = req.getParameter("wxCpAgentId");
        try {
            if (StringUtils.isBlank(wxCpAgentId)) {
                // rethrow throws the built error, which the outer catch turns into an error-page
                // redirect. A non-numeric agent id fails in parseInt and ends there too.
                ExceptionUtils.rethrow(WxErrorBuilderUtil.builder(YigoWxCpErrorMsgEnum.CODE_1010));
            }
            int id = Integer.parseInt(wxCpAgentId);
            HttpSession session = req.getSession();
            CpUserInfo user = (CpUserInfo)session.getAttribute(CpUserInfo.WX_CP_USER);
            if(user == null){
                user = CpAppHelper.webPageOAuth2SSOCheck(id, req);
            }

            // 获取当前登录方式
            String type = req.getParameter("platform");
            // Only the exact value pc selects PC mode; anything else, including a missing
            // parameter, stays mobile.
            if ("pc".equals(type)) {
                loginMode = 1;
            }
            String referUrl = "";
            if (null != user) {
                log.info("获取企业微信用户信息参数 -> {agentId:" + wxCpAgentId + ",userId:" + user.getUserId() + "}");
                session.setAttribute(CpUserInfo.WX_CP_USER, user);
                /**
                 * 通过微信用户继续获取关联的操作员
                 */
                String operator = CpAppUserDB.getOperatorByUserId(user.getUserId());
                if (StringUtil.isEmptyStr(operator)) {
                    /**
                     * 如果未绑定操作员，直接提示错误（这个可以改为跳转到绑定页面进行操作员绑定）
                     */
                    log.warn("当前用户{}未绑定yigo操作员!", user.getUserId());
                    // An unbound user stops here with CODE_1008, which reaches the error page
                    // through the catch block.
                    ExceptionUtils.rethrow(WxErrorBuilderUtil.builder(YigoWxCpErrorMsgEnum.CODE_1008));
                }
                log.info("企业微信用户{},操作员{}添加信任无密码登录", user.getUserId(), operator);
                /**
                 * 操作员根据 loginMode 进行登录
                 */
                String clientID = SessionUtils.loginBackend(operator, loginMode);
                // 在cookie中同时将 clientId 的信息传递出去
                WxUtils.addCookie(req, resp, CLIENT_ID, clientID);
                // The referUrl value after its first equals sign is decrypted with the PrivateKey
                // system parameter. Without an equals sign, indexOf gives -1 and the whole value
                // is decrypted. A missing parameter yields an empty string and no pairs.
                String paraReferUrl = req.getParameter("referUrl");
                // 需要解密
                String decryptParamsStr = paraReferUrl == null ? "" : RSAMidUtil.decryptByPrivate(SysPara.getInstance().get("PrivateKey"), paraReferUrl.substring(paraReferUrl.indexOf("=") + 1));
                // The decrypted text is parsed as form-encoded pairs and copied over, with formkey
                // replaced by the variant for the login mode.
                List<NameValuePair> params = URLEncodedUtils.parse(decryptParamsStr, StandardCharsets.UTF_8);
                UrlParams urlParams = UrlParams.create();
                for(NameValuePair param : params) {
                    // 处理formKey并替换掉原始值
                    if ("formkey".equals(param.getName())) {
                        urlParams.add("formkey", calcFormKey(param.getValue(), loginMode));
                    } else {
                        urlParams.add(param.getName(), param.getValue());
                    }
                }
                // 设置clientId的值
                urlParams.add(CLIENT_ID, clientID);

                /**
                 * 添加loginMode参数
                 */
                if (loginMode == 1) {
                    urlParams.add("wxCpServletPath", PC_HOME_PATH);
                } else {
                    urlParams.add("wxCpServletPath", M_HOME_PATH);
                }

                String qs = urlParams.toQueryString();
                referUrl = buildRedirectUrl(loginMode, servletUrl, qs);
            } else {
                // 代表此次登录为第一次登录
                referUrl = CpAppHelper.buildWxOauthRequestUrl(id, req);
            }
            // The target is either the home page with parameters or, when no user was found, the
            // WeChat authorization URL.
            resp.sendRedirect(referUrl);
        } catch (Throwable e) {
            log.error(e.toString());
            // The error page's login URL is the bare home page for the current mode, with no
            // parameters.
            String url = buildRedirectUrl(loginMode, servletUrl, "");
            resp.sendRedirect(WxUtils.getServletUrl(req) + "wechat/error.html?error_msg=" + URLEncoder.encode(getErrMsg(e), "UTF-8") + "&login_url=" + URLEncoder.encode(url, "UTF-8"));
        }
    }

    /**
     * Picks a key from a comma-separated list: for A,B, mode 1 gives A and mode 2 gives B, while a
     * single key serves both modes. A lone comma splits into zero parts and yields an empty
     * string.
     */
    private String calcFormKey(String formKey, int loginMode) {
        String calcFormKey = "";
        String[] formKeys = formKey.split(",");
        if (formKeys.length == 1) {
            calcFormKey = formKeys[0];
        } else if (formKeys.length >= 2) {
            if (loginMode == 1) {
                calcFormKey = formKeys[0];
            } else {
                calcFormKey = formKeys[1];
            }
        }
        return calcFormKey;
    }

    /**
     * Parsing URL parameters to Map
     * @param url URL
     * @return Parameter map
     */
    public static Map<String, String> urlParameterToMap(String url) {
        // Splits a query into a map without URL decoding; for example p?a=1&b=2 gives a=1 and b=2.
        // Pairs with no value or with more than one equals sign are dropped, and a later duplicate
        // key overwrites an earlier one. A null URL or one with no equals sign gives an empty map.
        Map<String, String> map = new HashMap<>();
        String urlStr = url;
        if (urlStr == null || !urlStr.contains("=")) {
            return map;
        }
        if (urlStr.contains("?") && !urlStr.endsWith("?")){
            urlStr =  urlStr.substring(urlStr.indexOf("?") + 1);
        }
        String[] arrTemp = urlStr.split("&");
        for (String param : arrTemp) {
            String[] qs = param.split("=");
            if (qs.length == 2) {
                map.put(qs[0], qs[1]);
            }
        }
        return map;
    }

    private String getErrMsg(Throwable e) {
        // WeChat API errors keep their own error text; any other throwable is reported as the
        // generic CODE_500 error.
        if (e instanceof WxErrorException) {
            return ((WxErrorException)e).getError().toString();
        }
        WxError wxError = WxError.builder().errorCode(YigoWxCpErrorMsgEnum.CODE_500.getCode()).errorMsg(YigoWxCpErrorMsgEnum.CODE_500.getMsg()).build();
        return wxError.toString();
    }

    private String buildRedirectUrl(int loginMode, String servletUrl, String paraStr) {
        StringBuilder url = new StringBuilder();
        url.append(WxUtils.endWithPathSeparator(servletUrl));
        // Only mode 2 selects the mobile page; any other value gets the PC page.
        if (loginMode == 2) {
            url.append(M_HOME_PATH);
        } else {
            url.append(PC_HOME_PATH);
        }
        // The question mark is added only when there are parameters.
        if (StringUtils.isNotEmpty(paraStr)) {
            url.append("?").append(paraStr);
        }
        return url.toString();
    }
}
