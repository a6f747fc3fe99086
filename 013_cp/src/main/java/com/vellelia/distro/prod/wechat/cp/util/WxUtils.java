/*
 * Static helpers for the WeChat Work module: a localhost test for debug requests, a reflective
 * change that lifts the JCE crypto restriction, backend URLs built from WxCpConfiguration's base
 * URL plus a UrlParams query, ServiceLoader lookup, cookie reading and writing, the servlet base
 * URL, surrogate stripping, and RSA encryption with the PublicKey system parameter. The only state
 * they share is the logger and the fixed list of loopback names.
 */
package com.vellelia.distro.prod.wechat.cp.util;

import com.vellelia.distro.prod.wechat.cp.WxCpConfiguration;
import com.vellelia.yigo.mid.para.SysPara;
import com.vellelia.yigo.mid.rsa.RSAMidUtil;

import java.lang.reflect.Field;
import java.security.Permission;
import java.security.PermissionCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 微信工具类
 */
public class WxUtils {

    private static final Logger log = LoggerFactory.getLogger(WxUtils.class);

    // 定义本机地址后, 公开的接口声明为测试模式, 用来绕开部分操作为企业微信APP中调用的限制(绕开在公网服务器上, 必须在企业微信环境中调用的约束).
    private static final List<String> LOCALHOST_Addrs = Arrays.asList("localhost", "127.0.0.1", "0:0:0:0:0:0:0:1", "::1");

    /**
     * True only when the remote host, lower-cased, equals one of the four listed loopback forms. A
     * server that does not resolve names returns the IP here, so both names and addresses are
     * listed. A null host becomes empty and gives false.
     */
    public static boolean isValidDebugModeRequest(HttpServletRequest request) {
        String remoteHost = request.getRemoteHost();
        if (null == remoteHost) {
            remoteHost = "";
        }
        if (LOCALHOST_Addrs.contains(remoteHost.toLowerCase())) {
            return true;
        }
        return false;
    }

    /**
     * 动态放开RSA密钥128长度限制(工作中简化措施, 实际应该是在本地java控制台, 设置JAVA标准设置"Java/JRE/Security/java.security", 修改并注释以下两行:
     *          crypto.policy=unlimited
     *          jdk.jce.provider.preferredPolicyFile
     */
    public static void applyCryptoAllPermission() {
        try {
            // Works on JDK internal classes and fields looked up by name. If any of them is
            // absent, a ReflectiveOperationException is logged and the method returns without
            // throwing.
            Class<?> jceSecurity = Class.forName("javax.crypto.JceSecurity");
            Class<?> cryptoPermissions = Class.forName("javax.crypto.CryptoPermissions");
            Class<?> cryptoAllPermission = Class.forName("javax.crypto.CryptoAllPermission");

            // 解除加密强度的限制.
            Field isRestrictedField = jceSecurity.getDeclaredField("isRestricted");
            isRestrictedField.setAccessible(true);
            // The field is static, so the instance argument to set is null.
            isRestrictedField.set(null, false);

            Field defaultPolicyField = jceSecurity.getDeclaredField("defaultPolicy");
            defaultPolicyField.setAccessible(true);
            PermissionCollection defaultPolicy = (PermissionCollection)defaultPolicyField.get(null);

            // The default policy's permission map is emptied first, and then the
            // CryptoAllPermission singleton is added as its only entry.
            Field perms = cryptoPermissions.getDeclaredField("perms");
            perms.setAccessible(true);
            ((Map)perms.get(defaultPolicy)).clear();

            Field instance = cryptoAllPermission.getDeclaredField("INSTANCE");
            instance.setAccessible(true);
            defaultPolicy.add((Permission)instance.get(null));

            log.info("Successfully removed cryptography restrictions");
        } catch (ReflectiveOperationException reflectiveOperationException) {
            log.error("Error when grant [javax.crypto.CryptoAllPermission]", reflectiveOperationException);
        }
    }

    /**
     * 造访服务端的URL.
     *
     * @param relUrl
     * @param params
     * @return
     */
    public static String buildBackendUrl(String relUrl, UrlParams params) {
        if (null == relUrl) {
            relUrl = "";
        }

        // Anything starting with "http", which includes "https", is treated as absolute and keeps
        // its form.
        if (!relUrl.startsWith("http") && !relUrl.startsWith("/")) {
            relUrl = "/" + relUrl;
        }

        if (null == params) {
            params = UrlParams.create();
        }

        String result = relUrl;
        if (!relUrl.startsWith("http")) {
            result = WxCpConfiguration.getBackendBaseUrl() + relUrl;
        }

        String queryString = params.toQueryString();
        // An empty or blank query adds no "?".
        if (StringUtils.isNotBlank(queryString)) {
            result = result + "?" + queryString;
        }

        return result;
    }

    public static String buildBackendUrl4String(String relUrl, String... params) {
        // params are read as alternating key and value. An odd count gives the last key an empty
        // value, so ("x", "a", "1", "b") gives x?a=1&b= on the base URL. No params gives no query.
        int len = params.length;
        if (len > 0 ) {
            UrlParams urlParams = new UrlParams();
            for (int i = 0; i < len; i+=2) {
                String key = params[i];
                String val = (i + 1) >= len ? "" : params[i + 1];
                urlParams.add(key, val);
            }
            return buildBackendUrl(relUrl, urlParams);
        } else {
            return buildBackendUrl(relUrl, (UrlParams)null);
        }
    }


    /**
     * 加载某个接口的所有服务实现.
     *
     * @param interfaceClass
     * @param <T>
     * @return
     */
    public static <T> List<T> loadServiceInstances(Class<T> interfaceClass) {
        // Each provider is instantiated as the loop reaches it and collected into a new list in
        // ServiceLoader order. A provider that cannot be loaded raises ServiceConfigurationError
        // out of this method.
        List<T> result = new ArrayList<>();
        ServiceLoader<T> services = ServiceLoader.load(interfaceClass);

        for (T service : services) {
            result.add(service);
        }

        return result;
    }

    /**
     * 获取MockState.
     *
     * @return 随机UUID字符串
     */
    public static final String getMockState() {
        // A new random UUID on each call, so no two states repeat in practice.
        return UUID.randomUUID().toString();
    }

    /**
     * 用于删除某个cookie
     * @param request
     * @param response
     * @param key
     */
    public static void deleteCookie(HttpServletRequest request, HttpServletResponse response, String key) {
        // Does nothing when the request has no cookies or key is empty. Unlike getCookie, the name
        // match here is case-sensitive.
        Cookie[] cookies = request.getCookies();
        if (cookies == null || StringUtils.isEmpty(key)) {
            return;
        }
        for (Cookie cookie : cookies) {
            if (cookie.getName().equals(key)) {
                // Max age 0 tells the browser to drop the cookie. Every cookie with the matching
                // name is sent back this way.
                cookie.setMaxAge(0);
                response.addCookie(cookie);
            }
        }
    }



    /**
     * 添加cookie
     * @param req
     * @param resp
     * @param key
     * @param val
     */
    public static void addCookie(HttpServletRequest req, HttpServletResponse resp, String key, String val) {
        // No max age, path or domain is set, so max age stays -1 and the browser keeps the cookie
        // only for its session.
        Cookie cookie = new Cookie(key, val);
        resp.addCookie(cookie);
    }


    /**
     * 从cookie中取得指定名称(忽略大小写)的值
     * @param request
     * @param key
     * @return
     */
    public static String getCookie(HttpServletRequest request, String key) {
        // Returns the first match in request order, or null when the request has no cookies or
        // none matches.
        String value = null;
        Cookie[] cookies;
        if ((cookies = request.getCookies()) != null) {
            for (int i = 0; i < cookies.length; i++) {
                Cookie cookie = cookies[i];
                if (cookie.getName().equalsIgnoreCase(key)){
                    value =  cookie.getValue();
                    break;
                }
            }
        }
        return value;
    }


    /**
     * 获取应用服务器地址 http://host:port/ctx/
     *
     * @param req
     * @return
     */
    public static String getServletUrl(HttpServletRequest req) {
        String servletUrl = req.getRequestURL().toString().replace(req.getServletPath(), "");
        return endWithPathSeparator(servletUrl);
    }

    /**
     * 确保 url 以 / 结尾
     *
     * @param url
     * @return
     */
    public static String endWithPathSeparator(String url) {
        if (!url.endsWith("/")) {
            url += "/";
        }

        return url;
    }

    /**
     * True only when the two ids are equal, case-sensitive. A null client id gives false, while a
     * null userId throws.
     */
    public static boolean authenticated(String wxCpClientId ,String userId){

        if (userId.equals(wxCpClientId)){
            return true;
        }else {
            return false;
        }
    }

    /**
     * 去掉字符串中的emoji表情
     *
     * @param content
     * @return
     */
    public static String filterEmjStr(String content) {
        // Null or empty content is returned unchanged.
        if (StringUtils.isEmpty(content)) {
            return content;
        }
        StringBuilder sb = new StringBuilder();
        StringBuilder emjStr = new StringBuilder();
        for (char ch : content.toCharArray()) {
            // Drops every UTF-16 surrogate, which removes any character outside the Basic
            // Multilingual Plane whether or not it is an emoji. For example, "a😀b" becomes "ab".
            if (Character.isHighSurrogate(ch) || Character.isLowSurrogate(ch)) {
                emjStr.append(ch);
            } else {
                sb.append(ch);
            }
        }
        if (emjStr.length() > 0) {
            log.info("过滤掉特殊字符:" + emjStr);
        }
        return sb.toString();
    }

    /**
     * 取得密码的RSA加密过程.
     *
     * @param pwd
     * @return
     */
    public static String getEncPwd(String pwd) throws Throwable {
        // Public-key encryption, the counterpart of the decryption in BandingWeChatUserUtil that
        // reads the PrivateKey parameter.
        String publicKey = SysPara.getInstance().get("PublicKey");

        return RSAMidUtil.encryptByPublic(publicKey, pwd);
    }
}
