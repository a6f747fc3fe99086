/*
 * Exposes HTTP endpoints under /basesvc for running actions, opening and closing sessions, reading
 * session user info and forwarding DEE import and save payloads. Session endpoints take a ClientID
 * from an earlier login call. Per-session work runs inside callbacks passed to
 * SessionUtils.processWithContext, which supplies the session context. The DEE endpoints delegate
 * the parsing and execution to DeeService.
 */
package com.vellelia.distro.tech.bootsupport.yigobasesvc.controller;

import com.vellelia.distro.tech.action.base.service.BaseActionService;
import com.vellelia.distro.tech.bootsupport.yigobasesvc.dto.SessionInfo;
import com.vellelia.distro.tech.bootsupport.yigobasesvc.service.DeeService;
import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.SessionUtils;
import com.vellelia.yigo.mid.auth.Logout;
import com.vellelia.yigo.struct.dict.Item;
import com.vellelia.yigo.tools.dict.IDictCache;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 基础服务
 *
 */

@RestController
@RequestMapping("/basesvc")
public class BaseSvcController {

    @Autowired
    private DeeService deeService;

    @Autowired
    private BaseActionService actionService;

    @RequestMapping("/action/{actionId}")
    public Object doAction(@PathVariable("actionId") final String actionId) {
        // The result of the action service is returned unchanged, and Spring serialises it as the
        // response body.
        return actionService.execAction(actionId);
    }

    /**
     * 使用指定的操作用户登录数据库
     *
     * @param prefix
     *            数据库前缀
     * @param userCode
     *            操作用户登录名
     * @param password
     *            用户密码
     * @return 会话ClientID
     */
    @RequestMapping("/session/login/{prefix}/{userCode}")
    public String login(@PathVariable("prefix") final String prefix,
            @PathVariable("userCode") final String userCode, @RequestBody(required = false) final String password) {
        // The password body is optional, so it is null when the request has no body. The trailing
        // 1 is the only argument that differs from loginApp, which passes 2.
        String clientID = SessionUtils.login(prefix, userCode, password, 1);
        return clientID;
    }

    /**
     * 使用指定的操作用户登录数据库，并强制指定使用App登陆的会话
     *
     * @param prefix
     *            数据库前缀
     * @param userCode
     *            操作用户登录名
     * @param password
     *            用户密码
     * @return 会话ClientID
     */
    @RequestMapping("/session/login-app/{prefix}/{userCode}")
    public String loginApp(@PathVariable("prefix") final String prefix,
            @PathVariable("userCode") final String userCode, @RequestBody(required = false) final String password) {
        // Same call as login except for the mode argument 2, which the method's comment ties to an
        // App-type session.
        String clientID = SessionUtils.login(prefix, userCode, password, 2);
        return clientID;
    }

    /**
     * 注销登录。
     * @param clientID
     *            会话ClientID
     * @return 退出会话的ClientID，注销失败时为 null
     */
    @RequestMapping("/session/logout")
    public String logout(@RequestBody(required = true) final String clientID) {

        // The ClientID arrives as the raw request body, not as a path variable, so callers post it
        // as plain text.
        return SessionUtils.processWithContext(clientID, ctx -> {
            Logout logout = new Logout();
            try {
                logout.doLogout(ctx);
            } catch (Throwable e) {
                // Any failure during logout, including errors, is swallowed and turned into null.
                // The caller sees null instead of an exception.
                return null;
            }
            // The ClientID is read back from the context's environment after logout succeeds, so
            // it reflects the session the context resolved.
            return ctx.getEnv().getClientID();
        });
    }

    /**
     * 获得会话用户信息
     * @param clientID
     *            会话ClientID
     * @return SessionInfo
     */
    @RequestMapping("/session/userinfo")
    public SessionInfo userinfo(@RequestBody(required = true) final String clientID) {
        return SessionUtils.processWithContext(clientID, ctx -> {
            Long userID = ctx.getEnv().getUserID();
            IDictCache proxy = ctx.getVE().getDictCache();
            // The user is resolved through the "Operator" dictionary cache using the session's
            // user ID.
            Item item = proxy.getItem("Operator", userID);
            SessionInfo result = new SessionInfo();
            result.setClientId(clientID);
            result.setUserId(userID);
            // If the user ID has no Operator item, the result still carries the ClientID and user
            // ID but is marked invalid and has no caption.
            if (null != item) {
                result.setCaption(item.getCaption());
                result.setValid(true);
            } else {
                result.setValid(false);
            }
            return result;
        });
    }

    /**
     * 数据导入网关
     *
     * @param json     导入配置和数据
     * @param clientID 会话ClientID
     * @return 执行结果
     */
    @RequestMapping("/dee-import-gateway/{clientID}")
    public String deeImport(@RequestBody String json, @PathVariable("clientID") String clientID) {
        // The ClientID comes from the URL here, unlike logout and userinfo, because the body
        // carries the JSON payload.
        return deeService.deeImport(json, clientID);
    }

    /**
     * 数据保存网关
     *
     * @param json     保存配置和数据
     * @param clientID 会话ClientID
     * @return 执行结果
     */
    @RequestMapping("/dee-save-gateway/{clientID}")
    public String deeSave(@RequestBody String json, @PathVariable("clientID") String clientID) {
        return deeService.deeSave(json, clientID);
    }
}
