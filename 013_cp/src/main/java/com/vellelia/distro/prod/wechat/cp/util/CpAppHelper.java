/*
 * Connects web pages and the callback endpoint of WeChat Work applications to the WxJava SDK,
 * always through the WxCpService that WxCpConfiguration holds for the given agent id. For a page,
 * the browser is first sent to buildWxOauthRequestUrl; when it returns with a code,
 * webPageOAuth2SSOCheck exchanges the code for a CpUserInfo, or uses a debug user. For callbacks,
 * callbackAppValidate answers the URL check. callbackAppMessageHandle decrypts each message,
 * pushes keyword replies configured in the YC_VXCP_Reply_Config table, then routes the message to
 * the configured handler. Nested helpers wrap agent, user, department and menu administration in
 * the same way.
 */
package com.vellelia.distro.prod.wechat.cp.util;

import com.alibaba.fastjson.JSON;
import com.vellelia.distro.prod.wechat.common.enums.YigoWxCpErrorMsgEnum;
import com.vellelia.distro.prod.wechat.common.util.WxAppHelper;
import com.vellelia.distro.prod.wechat.cp.WxCpConfiguration;
import com.vellelia.distro.prod.wechat.cp.intf.CpAppCallbackMessageHandler;
import com.vellelia.distro.prod.wechat.cp.struc.CpUserInfo;
import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.SessionUtils;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.connection.IDBManager;
import com.vellelia.yigo.mid.document.LoadData;
import com.vellelia.yigo.mid.para.SysPara;
import com.vellelia.yigo.mid.rsa.RSAMidUtil;
import com.vellelia.yigo.struct.datatable.ColumnInfo;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.datatable.DataTableMetaData;
import com.vellelia.yigo.struct.document.Document;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import me.chanjar.weixin.common.bean.WxJsapiSignature;
import me.chanjar.weixin.common.bean.menu.WxMenu;
import me.chanjar.weixin.common.error.WxErrorException;
import me.chanjar.weixin.cp.api.WxCpAgentService;
import me.chanjar.weixin.cp.api.WxCpDepartmentService;
import me.chanjar.weixin.cp.api.WxCpMediaService;
import me.chanjar.weixin.cp.api.WxCpMenuService;
import me.chanjar.weixin.cp.api.WxCpMessageService;
import me.chanjar.weixin.cp.api.WxCpService;
import me.chanjar.weixin.cp.api.WxCpUserService;
import me.chanjar.weixin.cp.api.impl.WxCpAgentServiceImpl;
import me.chanjar.weixin.cp.api.impl.WxCpDepartmentServiceImpl;
import me.chanjar.weixin.cp.api.impl.WxCpMenuServiceImpl;
import me.chanjar.weixin.cp.api.impl.WxCpMessageServiceImpl;
import me.chanjar.weixin.cp.api.impl.WxCpUserServiceImpl;
import me.chanjar.weixin.cp.bean.WxCpAgent;
import me.chanjar.weixin.cp.bean.WxCpDepart;
import me.chanjar.weixin.cp.bean.WxCpOauth2UserInfo;
import me.chanjar.weixin.cp.bean.WxCpUser;
import me.chanjar.weixin.cp.bean.message.WxCpMessage;
import me.chanjar.weixin.cp.bean.message.WxCpMessageSendResult;
import me.chanjar.weixin.cp.bean.message.WxCpXmlMessage;
import me.chanjar.weixin.cp.bean.message.WxCpXmlOutMessage;
import me.chanjar.weixin.cp.message.WxCpMessageRouter;
import me.chanjar.weixin.cp.message.WxCpMessageRouterRule;
import me.chanjar.weixin.cp.util.crypto.WxCpCryptUtil;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;

/**
 * Registered as a Spring configuration bean, but every field, method and nested class is static,
 * so callers use it through static calls rather than injection.
 */
@Configuration
public class CpAppHelper extends WxAppHelper {

    /**
     * Query parameter the OAuth redirect appends; webPageOAuth2SSOCheck reads it, and
     * buildWxOauthRequestUrl strips it so a used code is not forwarded into the next redirect.
     */
    private static final String OAUTH_REDIRECT_CODE_PARAM_NAME = "code";

    private static final Logger log = LoggerFactory.getLogger(CpAppHelper.class);

    /**
     * Needs two API calls for the same agent. Any WxErrorException from either call is rethrown
     * unchecked, which webPageOAuth2SSOCheck catches and logs, then carries on with a null user.
     */
    private static CpUserInfo queryOAuth2UserInfo(int appAgentId, String code) {
        try {
            WxCpService wxCpService = WxCpConfiguration.getCpSvc(appAgentId);
            // 通过 OAuth code 获得 userId / deviceId，再换取 openid
            WxCpOauth2UserInfo userAndDevice = wxCpService.getOauth2Service().getUserInfo(appAgentId, code);
            Map<String,String> userWxInfo = wxCpService.getUserService().userId2Openid(userAndDevice.getUserId(), appAgentId);
            // The openid is null if the returned map has no "openid" key.
            return new CpUserInfo(userAndDevice.getUserId(), userAndDevice.getDeviceId(), userWxInfo.get("openid"));
        } catch (WxErrorException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the user named by the code parameter, else a debug user, else null; null tells the
     * caller the page must still be sent through buildWxOauthRequestUrl. A failed code exchange,
     * such as an expired or reused code, is only logged, so it falls through to the debug path
     * instead of failing the request.
     */
    public static CpUserInfo webPageOAuth2SSOCheck(int appAgentId, HttpServletRequest req) throws IOException {
        String requestUrl = req.getServletPath();
        log.info("进入 OAuth 2.0 SSO 检查: url=[{}], queryString=[{}] ...", requestUrl, req.getQueryString());
        CpUserInfo ui = null;
        String ssoCode = req.getParameter(OAUTH_REDIRECT_CODE_PARAM_NAME);
        // 请求 OAuth 2.0 SSO 获取用户信息 - by code
        if (null != ssoCode) {
            log.info("尝试通过 OAuth 2.0 SSO 获取用户信息: code=[{}] ...", ssoCode);
            try {
                ui = queryOAuth2UserInfo(appAgentId, ssoCode);
                log.info("通过 OAuth 2.0 SSO 获取用户信息成功: code=[{}], user=[{}] .", ssoCode, ui);
            } catch (Exception ex) {
                log.error("通过 OAuth2 SSO 获取用户信息失败: " + ex.getMessage(), ex);
            }
        }

        // NOTE: 在Debug模式下，支持虚拟调试用户模型
        if (null == ui) {
            // Runs only when no real user was obtained, so a valid code always takes precedence
            // over debug parameters.
            ui = tryDebugWeiXinUID(req);
            if (null != ui) {
                log.info("调试模式，创建虚拟测试用户信息 [{}] .", ui);
            }
        }

        if (null != ui) {
            // ssoCode is null here when the user came from the debug path.
            log.info("通过 code '{}' 获得用户 '{}/{}'", ssoCode, ui.getUserId(), ui.getDeviceId());
        }

        return ui;
    }

    public static String buildWxOauthRequestUrl(int appAgentId, HttpServletRequest req) {
        // Uses the current servlet path, so after authorization the user is sent back to the page
        // that started the redirect.
        return buildWxOauthRequestUrl(appAgentId, req, req.getServletPath());
    }

    /**
     * 获取url中 参数名 和 参数值
     *
     * @param url
     * @return key = 参数名 , val=参数值
     */
    public static Map<String, String> getUrlPramNameAndValue(String url) {
        // Each match starts at '?' or a run of '&', takes the shortest name up to '=' and the
        // value up to the next '&'. For "p?x=1&&y=2&z" the result is {x=1, y=2}; z has no '=' and
        // is dropped. Values are not URL-decoded.
        String regEx = "(\\?|&+)(.+?)=([^&]*)";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(url);
        // Keeps first-seen order; a repeated name keeps its first position but takes the last
        // value.
        Map<String, String> paramMap = new LinkedHashMap<>();
        while (m.find()) {
            String paramName = m.group(2);
            String paramVal = m.group(3);
            paramMap.put(paramName, paramVal);
        }
        return paramMap;
    }


    /**
     * Copies every request parameter except the code into UrlParams, with all values of
     * multi-valued parameters. It builds the backend URL for requestUrl, then wraps it as the
     * redirect target of the agent's OAuth authorize URL, with a state from
     * WxUtils.getMockState().
     */
    public static String buildWxOauthRequestUrl(int appAgentId, HttpServletRequest req, String requestUrl) {
        Map<String, String[]> params = req.getParameterMap();
        UrlParams urlParams = UrlParams.create();
        for (Map.Entry<String, String[]> en : params.entrySet()) {
            final String param = en.getKey();
            // 去掉OAuth返回的code参数
            if (OAUTH_REDIRECT_CODE_PARAM_NAME.equals(param)) {
                continue;
            }
            urlParams.add(param, en.getValue());
        }

        // The backend URL must be complete before wrapping, because the authorize URL carries it
        // as the place to return to.
        String url = WxUtils.buildBackendUrl(requestUrl, urlParams);
        log.info("准备 OAuth 2.0 SSO Redirection, url={} ...", url);
        WxCpService wxCpService = WxCpConfiguration.getCpSvc(appAgentId);
        url = wxCpService.getOauth2Service().buildAuthorizationUrl(url, WxUtils.getMockState());
        log.info("执行 OAuth 2.0 SSO Redirection, url={} ...", url);
        return url;
    }

    /**
     * Active only in debug configuration and when WxUtils accepts the request. Request parameters
     * come first; if the openId parameter is blank, both values are read from session attributes
     * instead, even when a uid parameter was given. A user is created only when an openId is
     * found, and its userId may still be null.
     */
    private static CpUserInfo tryDebugWeiXinUID(final HttpServletRequest req) {
        CpUserInfo ui = null;
        if (WxCpConfiguration.isDebugModel() && WxUtils.isValidDebugModeRequest(req)) {
            String debugUserid = req.getParameter("debug-weixin-uid");
            String debugOpenid = req.getParameter("debug-weixin-openId");
            if(StringUtils.isBlank(debugOpenid)){
                debugUserid = (String) req.getSession().getAttribute("debug-weixin-uid");
                debugOpenid = (String) req.getSession().getAttribute("debug-weixin-openId");
            }
            if(StringUtils.isNotBlank(debugOpenid)){
                ui = new CpUserInfo(debugUserid, "虚拟调试帐号", debugOpenid);
            }
        }

        return ui;
    }

    public static String callbackAppValidate(final int appAgentId,
                                             String msg_signature,
                                             String timestamp,
                                             String nonce,
                                             String echostr) {
        // A missing echostr goes to the else branch, so the blank check below can only trip on the
        // other three inputs.
        if (StringUtils.isNotBlank(echostr)) {
            WxCpService wxCpService = WxCpConfiguration.getCpSvc(appAgentId);
            if (StringUtils.isAnyBlank(msg_signature, timestamp, nonce, echostr)) {
                throw new IllegalArgumentException("请求参数非法，请核实!");
            }
            // The signature is checked against the agent's token before anything is decrypted, so
            // a bad signature never reaches decryption.
            if (!wxCpService.checkSignature(msg_signature, timestamp, nonce, echostr)) {
                throw new RuntimeException("非法请求 - 消息签名不正确");
            }
            // Decryption uses the key held in the agent's config storage; the plain text is
            // returned as the response body the platform expects.
            WxCpCryptUtil cryptUtil = new WxCpCryptUtil(wxCpService.getWxCpConfigStorage());
            String plainText = cryptUtil.decrypt(echostr);

            log.info("响应微信验证 URL的请求 - echostr=" + plainText);

            return new String(plainText);
        } else {
            throw new RuntimeException("非法请求 - 没有 echostr");
        }
    }

    /**
     * Returns encrypted reply XML, or an empty string when callbacks are disabled or the router
     * produced no reply. A new router with a single rule, set up by the configured handler, is
     * built on every call. Keyword auto-replies are pushed as separate messages before routing,
     * not placed in the returned XML.
     */
    public static String callbackAppMessageHandle(final int appAgentId,
                                                  String msg_signature,
                                                  String timestamp,
                                                  String nonce,
                                                  String requestBody) throws WxErrorException {

        CpAppCallbackMessageHandler handler = WxCpConfiguration.getCpAppCallbackMessageHandler();
        WxCpService wxCpService = WxCpConfiguration.getCpSvc(appAgentId);

        if (WxCpConfiguration.isUseCallBack()) {
            WxCpMessageRouter wxCpMessageRouter = new WxCpMessageRouter(wxCpService);
            WxCpMessageRouterRule rule = wxCpMessageRouter.rule();
            handler.defineHandler(rule);
            // end() registers the rule with the router; without it route would match nothing and
            // return null.
            rule.end();

            // Decrypts the body with the agent's config storage, using the signature, timestamp
            // and nonce from the query string.
            WxCpXmlMessage inMessage = WxCpXmlMessage.fromEncryptedXml(requestBody, wxCpService.getWxCpConfigStorage(), timestamp, nonce, msg_signature);
            log.info("Income message: " + JSON.toJSONString(inMessage));
            // Runs before routing, so the user may get both pushed keyword replies and the routed
            // reply.
            sendMessageByKeywords(appAgentId,inMessage);
            WxCpXmlOutMessage outMessage = wxCpMessageRouter.route(inMessage);
            if(null != outMessage) {
                return outMessage.toEncryptedXml(wxCpService.getWxCpConfigStorage());
            }
        }
        return "";
    }

    /**
     * A message without content is ignored. All enabled keywords are loaded, and those found in
     * the message exactly once are kept. With more than one match a list of candidates is sent;
     * with none, a "no reply rule" text is sent. With exactly one, that keyword's row is loaded
     * and the reply follows ReplyMethod and ReplyType. All database work runs in the context that
     * SessionUtils.processWithContext provides.
     */
    private static void sendMessageByKeywords(int appAgentId, WxCpXmlMessage wxCpXmlMessage) {
        String message = wxCpXmlMessage.getContent();
        if (message == null) {
            return;
        }
        SessionUtils.processWithContext(null,ctx -> {
            List<String> keywordsList = new ArrayList<>();
            List<String> contains = new ArrayList<>();
            // i counts accepted keywords and always equals contains.size().
            int i = 0;
            IDBManager dbManager = ctx.getDBManager();
            //查询所有的关键字
            DataTable table = dbManager.execPrepareQuery("select Keywords from YC_VXCP_Reply_Config where Enable = 1", new Object[]{});
            // With no enabled keyword at all, nothing is sent, not even the "no reply rule" text.
            if(table.size()<1){
                return null;
            }
            table.beforeFirst();
            while (table.next()) {
                keywordsList.add(table.getString("Keywords"));
            }
            //匹配关键字
            for (String s : keywordsList) {
                // Example: keywords "order" and "ord" with message "order 12" both occur once,
                // giving i = 2 and the candidate list; message "order order" rejects "order"
                // because it repeats.
                if (message.contains(s)) {
                    //验证关键字是否有重复
                    boolean flag = repeatedSubstringMatch(message,s);
                    if(flag){
                        contains.add(s);
                        i++;
                    }
                }
            }
            //匹配情况
            if (i > 1) {//多个关键字都能匹配上
                // Candidates follow the prompt, each with a tab after it, e.g. keywords A and B
                // give "A\tB\t".
                StringBuilder result = new StringBuilder("您是要:");
                for (String keyword : contains) {
                    result = result.append(keyword + "\t");
                }
                //推送匹配的关键字引导说明
                pushTextMessage(appAgentId, wxCpXmlMessage.getFromUserName(), result.toString());
            } else if (i == 0) {//无关键词可以匹配
                String result = "未找到回复规则";
                pushTextMessage(appAgentId, wxCpXmlMessage.getFromUserName(), result);
            } else if (i==1){//查询正常匹配的关键字，配置
                // Only row 0 is read; if several enabled rows share the keyword, the rest are
                // ignored.
                DataTable dt = dbManager.execPrepareQuery("select Keywords,ReplyMethod,ReplyType,ReplyContent,CardTitle,CardText,SingleTitle,`SQL`," +
                        "FormSelect,MainKey,TransValueMethod from YC_VXCP_Reply_Config where Enable = 1 and Keywords = ?", new Object[]{contains.get(0)});
                //设置所需的属性值
                String keyword = dt.getString(0,"Keywords");
                String replyMethod = dt.getString(0,"ReplyMethod");
                String replyType = dt.getString(0,"ReplyType");
                String content = dt.getString(0,"ReplyContent");
                String cardTitle = dt.getString(0,"CardTitle");
                String cardText = dt.getString(0,"CardText");
                String singleTitle = dt.getString(0,"SingleTitle");
                String formSelect = dt.getString(0,"FormSelect");
                String mainKey = dt.getString(0,"MainKey");

                // ReplyMethod "2" runs the stored SQL and reports every column. "3" passes the
                // text after the keyword to a configured Java method. "4" looks up documents whose
                // field equals that text and sends links. Any other value replies with fixed
                // content chosen by ReplyType.
                if (replyMethod.equals("2")) {//根据“直接查询方式”逻辑
                    //获取要显示的列
                    List<String> columnKeyList = new ArrayList<>();
                    String sql = dt.getString(0,"SQL");
                    DataTable queryDt = dbManager.execPrepareQuery(sql, new Object[]{});
                    DataTableMetaData data = queryDt.getMetaData();
                    // Column keys come from the query's own metadata, so every selected column is
                    // shown in select order.
                    for (int m = 0; m < data.getColumnCount(); m++) {
                        ColumnInfo columnInfo = data.getColumnInfo(m);
                        columnKeyList.add(columnInfo.getColumnKey());
                    }
                    sendReplyMsgByDBQuery(appAgentId, wxCpXmlMessage, queryDt, columnKeyList);
                }
                else if (replyMethod.equals("3")) {//按“值转换方式”逻辑
                    // The converted value becomes the text, or, for a text card, the card's link
                    // URL.
                    Object transMsg = transValueFromMethod(ctx,dt.getLong(0,"TransValueMethod"),message,keyword);
                    if(replyType.equals("sampleText")){//普通文本
                        pushTextMessage(appAgentId, wxCpXmlMessage.getFromUserName(), transMsg.toString());
                    }else if(replyType.equals("sampleActionCard")){//文本卡片
                        pushTextCardMessage(appAgentId, wxCpXmlMessage.getFromUserName(), cardTitle, cardText, transMsg.toString());
                    }
                }else if(replyMethod.equals("4")){//由指定表单返回
                    // The text after the first occurrence of the keyword, e.g. keyword "bill" in
                    // "bill 1001" gives " 1001", with the leading space kept.
                    String matchValue = message.substring(message.indexOf(keyword)+keyword.length());
                    // MainKey has the form table.column: the part before the first dot names the
                    // table and the rest the column compared with matchValue.
                    DataTable billDt = dbManager.execPrepareQuery("select oid from " + mainKey.substring(0, mainKey.indexOf(".")) + " where " + mainKey.substring(mainKey.indexOf(".") + 1) + " = ?", new Object[]{matchValue});
                    sendReplyMsg4OpenBill(appAgentId, wxCpXmlMessage, billDt, cardTitle, cardText, formSelect);
                }
                else if(replyType.equals("sampleText")){//普通文本
                    pushTextMessage(appAgentId, wxCpXmlMessage.getFromUserName(), content);
                }else if(replyType.equals("sampleActionCard")){//文本卡片
                    pushTextCardMessage(appAgentId, wxCpXmlMessage.getFromUserName(), cardTitle, cardText, singleTitle);
                }
            }
            return null;
        });
    }

    /**
     * Sends one text per row, each listing "column:value" for every column with tabs between them,
     * and stops after five rows; an empty result sends a single "no data found" text.
     */
    private static void sendReplyMsgByDBQuery(int appAgentId, WxCpXmlMessage wxCpXmlMessage, DataTable queryDt, List<String> columnKeyList) throws Exception {
        if(queryDt.size()<1){
            String result = "未查询到数据";
            pushTextMessage(appAgentId, wxCpXmlMessage.getFromUserName(), result);
        }else if (queryDt.size()<6 && queryDt.size()>0){
            queryDt.beforeFirst();
            while (queryDt.next()) {
                StringBuilder queryStr = new StringBuilder("您的查询结果是：");
                for (String columnKey : columnKeyList) {
                    //拼接查询结果
                    queryStr.append(columnKey + ":" + queryDt.getString(columnKey) + "\t");
                }
                pushTextMessage(appAgentId, wxCpXmlMessage.getFromUserName(), queryStr.toString());
            }
        }else{//查询结果超出5条，只返回前5条
            // Six or more rows are read by index 0 to 4, so an 8-row result sends 5 messages.
            for (int n = 0; n < 5; n++) {
                StringBuilder queryStr = new StringBuilder("您的查询结果是：");
                for (String columnKey : columnKeyList) {
                    //拼接查询结果
                    queryStr.append(columnKey + ":" + queryDt.getString(n, columnKey) + "\t");
                }
                pushTextMessage(appAgentId, wxCpXmlMessage.getFromUserName(), queryStr.toString());
            }
        }
    }

    /**
     * Same five-row cap as sendReplyMsgByDBQuery, but each oid found becomes a text card with the
     * configured title and text, linking to that document through buildOpenBillUrl.
     */
    private static void sendReplyMsg4OpenBill(int appAgentId, WxCpXmlMessage wxCpXmlMessage, DataTable billDt, String cardTitle, String cardText, String formSelect) throws Throwable{
        if(billDt.size()<1){
            String result = "未找到单据";
            pushTextMessage(appAgentId, wxCpXmlMessage.getFromUserName(), result);
        } else if (billDt.size()>0 && billDt.size()<6){//查询单据数量小于6，但都被返回
            billDt.beforeFirst();
            while (billDt.next()){
                Long oid = billDt.getLong("oid");
                String url = buildOpenBillUrl(appAgentId, formSelect, oid.toString(), "");
                pushTextCardMessage(appAgentId, wxCpXmlMessage.getFromUserName(), cardTitle, cardText, url);
            }
        } else {//查询单据数量超过5，只返回前5条
            for (int n=0; n<5; n++){
                Long oid = billDt.getLong(n,"oid");
                String url = buildOpenBillUrl(appAgentId, formSelect, oid.toString(), "");
                pushTextCardMessage(appAgentId, wxCpXmlMessage.getFromUserName(), cardTitle, cardText, url);
            }
        }
    }

    /**
     * Joins form key, oid and agent id into a query-like string and encrypts it with the public
     * key from system parameter PublicKey. The result is appended as yigoCode to the backend page
     * URL, so the page receives the values only in encrypted form.
     */
    private static String buildOpenBillUrl(int appAgentId, String formKey, String oid, String billUrl) throws Throwable {
        String params = "formkey="+formKey+"&oid="+oid+"&wxCpAgentId="+appAgentId;
        String encryptedParams = RSAMidUtil.encryptByPublic(SysPara.getInstance().get("PublicKey"), params);
        String resultUrl = WxCpConfiguration.getBackendBaseUrl()
                + "/wx_cp_main_pure.page?yigoCode="+encryptedParams;
        return resultUrl;
    }

    /**
     * Loads a conversion record by id and parses its JavaFunction text, shaped like
     * package.Class.method(arg1,arg2). It builds the class through its DefaultContext constructor
     * and invokes the method by reflection, with every argument a String. WithPara 1 passes the
     * text after the keyword as the first argument; WithPara 0 leaves it out.
     */
    private static Object transValueFromMethod(DefaultContext context, Long transValueMethodId, String msg, String keyword) throws Throwable {
        String matchValue =  msg.substring(msg.indexOf(keyword)+keyword.length());
        // Both loading and the converter instance use this new context built from the caller's
        // context.
        DefaultContext newContext = new DefaultContext(context);
        LoadData load = new LoadData("DingtalkTransValueMethod", transValueMethodId);
        Document srcDoc = load.load(newContext, null);
        DataTable srcHeadDt = srcDoc.get("DingtalkTransValueMethod");
        String thisJavaFunction   = srcHeadDt.getString("JavaFunction");
        thisJavaFunction = (thisJavaFunction != null ? thisJavaFunction.trim() : thisJavaFunction);
        Integer withPara = srcHeadDt.getInt("WithPara");
        // Example: "a.b.Conv.fmt(x,y)" gives class "a.b.Conv", method "fmt" and arguments "x" and
        // "y"; without parentheses the method runs to the end of the text and no argument is
        // given.
        String javaClass = thisJavaFunction.substring(0, thisJavaFunction.lastIndexOf("."));
        int index4Method = thisJavaFunction.indexOf("(");
        String javaMethod =
                thisJavaFunction.substring(thisJavaFunction.lastIndexOf(".") + 1 , (index4Method > 0 ? index4Method : thisJavaFunction.length()));
        // Arguments are split on commas without trimming, so "x, y" yields " y"; text with no
        // parentheses splits into one empty element.
        String paras = (StringUtils.substringBetween(thisJavaFunction,"(",")") == null) ? "" : StringUtils.substringBetween(thisJavaFunction,"(",")");
        String[] para = paras.split(",");

        Object returnValue = null;
        try {
            Class<?> clz = Class.forName(javaClass);
            Constructor<?> constructor = clz.getConstructor(DefaultContext.class);

            // With three or more arguments, or a WithPara other than 0 or 1, nothing is invoked
            // and null is returned.
            if (withPara == 1) {//有msg
                if (para.length == 0) {//有msg无para
                    Method method = clz.getMethod(javaMethod, String.class);
                    returnValue = method.invoke(constructor.newInstance(newContext), matchValue);
                } else if (para.length == 1) {//有msg有para
                    // A single empty element means the function text had no arguments, so only the
                    // message is passed.
                    if (para[0].equalsIgnoreCase("")) {//para为空字符串
                        Method method = clz.getMethod(javaMethod, String.class);
                        returnValue = method.invoke(constructor.newInstance(newContext), matchValue);
                    } else {
                        Method method = clz.getMethod(javaMethod, String.class, String.class);
                        returnValue = method.invoke(constructor.newInstance(newContext), matchValue, para[0]);
                    }
                } else if (para.length == 2) {//有msg有paras
                    Method method = clz.getMethod(javaMethod, String.class, String.class, String.class);
                    returnValue = method.invoke(constructor.newInstance(newContext), matchValue, para[0], para[1]);
                }
            } else if (withPara == 0) {//无msg
                if (para.length == 1) {//无msg有para
                    if (para[0].equalsIgnoreCase("")) {//para为空字符串
                        Method method = clz.getMethod(javaMethod);
                        returnValue = method.invoke(constructor.newInstance(newContext));
                    } else {
                        Method method = clz.getMethod(javaMethod, String.class);
                        returnValue = method.invoke(constructor.newInstance(newContext), para[0]);
                    }
                } else if (para.length == 2) {//无msg有paras
                    Method method = clz.getMethod(javaMethod, String.class, String.class);
                    returnValue = method.invoke(constructor.newInstance(newContext), para[0], para[1]);
                }
            }
        } catch (Throwable e) {
            // Reflection wraps a failure of the called method in InvocationTargetException, whose
            // own message is usually null, so the cause's message is tried next and toString() is
            // the last resort.
            String message = e.getMessage();
            if ((message == null || message.length() == 0) && e.getCause() != null) {
                message = e.getCause().getMessage();
            }
            if (message == null || message.length() == 0) {
                message = e.toString();
            }
            throw new RuntimeException("值转换方式出错！出错原因：" + message);
        }
        return returnValue;
    }

    /**
     * True when keyword occurs at most once in value, counting non-overlapping hits. Example:
     * "abab" with "ab" finds index 0 (start becomes 2) and index 2 (start becomes 4), count 2, so
     * false.
     */
    private static boolean repeatedSubstringMatch(String value,String keyword){
        int count = 0;
        int start = 0;
        while (value.indexOf(keyword, start) >= 0 && start < value.length()) {
            count++;
            start = value.indexOf(keyword, start) + keyword.length();
        }
        if (count > 1) {//关键字重复，跳出本次循环
            return false;
        }
        return true;
    }

    /**
     * Sends a text card to one user through a new message service bound to the agent's
     * WxCpService; url is the link opened when the card is tapped.
     */
    public static WxCpMessageSendResult pushTextCardMessage(int appAgentId, String toUser, String title, String description, String url) throws WxErrorException {
        WxCpService wxCpService = WxCpConfiguration.getCpSvc(appAgentId);
        WxCpMessage wxCpMessage = WxCpMessage.TEXTCARD().build();
        wxCpMessage.setTitle(title);
        wxCpMessage.setDescription(description);
        wxCpMessage.setUrl(url);
        wxCpMessage.setToUser(toUser);
        WxCpMessageService msgSvc = new WxCpMessageServiceImpl(wxCpService);
        WxCpMessageSendResult wxCpMessageSendResult = msgSvc.send(wxCpMessage);
        return wxCpMessageSendResult;
    }

    /**
     * Same path as pushTextCardMessage, but sends plain text content.
     */
    public static WxCpMessageSendResult pushTextMessage(int appAgentId, String toUser, String msgContext) throws WxErrorException {
        WxCpService wxCpService = WxCpConfiguration.getCpSvc(appAgentId);
        WxCpMessage wxCpMessage = WxCpMessage.TEXT().build();
        wxCpMessage.setContent(msgContext);
        wxCpMessage.setToUser(toUser);
        WxCpMessageService msgSvc = new WxCpMessageServiceImpl(wxCpService);
        WxCpMessageSendResult wxCpMessageSendResult = msgSvc.send(wxCpMessage);
        return wxCpMessageSendResult;
    }

    /**
     * Signs the page URL with the agent's jsapi ticket so the page can configure the JS-SDK.
     */
    public static WxJsapiSignature createJsapiSignature(int appAgentId, String url) throws WxErrorException {
        WxCpService wxCpService = WxCpConfiguration.getCpSvc(appAgentId);
        return wxCpService.createJsapiSignature(url);
    }

    /**
     * Downloads temporary media by id into a local file through the agent's media service.
     */
    public static File downloadFilefromWx(int appAgentId, String mediaId) throws WxErrorException {
        WxCpService wxCpService = WxCpConfiguration.getCpSvc(appAgentId);
        WxCpMediaService wxCpMaterialService = wxCpService.getMediaService();
        return wxCpMaterialService.download(mediaId);
    }

    /**
     * Fetches media uploaded from a page through the JS-SDK, such as images or voice recordings,
     * by the id the page passed in.
     */
    public static File downloadImageOrVoicefromWx(int appAgentId, String mediaId) throws WxErrorException {
        WxCpService wxCpService = WxCpConfiguration.getCpSvc(appAgentId);
        WxCpMediaService wxCpMaterialService = wxCpService.getMediaService();
        return wxCpMaterialService.getJssdkFile(mediaId);
    }

    /**
     * Agent administration; appAgentId picks the service used, and getAppInfo also reads the agent
     * with that id.
     */
    public static class AppAgentHelper{
        public static WxCpAgent getAppInfo(int appAgentId) throws WxErrorException {
            WxCpService wxCpService = WxCpConfiguration.getCpSvc(appAgentId);
            WxCpAgentService agentService = new WxCpAgentServiceImpl(wxCpService);
            return agentService.get(appAgentId);
        }

        public static void setApp(int appAgentId, WxCpAgent wxCpAgent) throws WxErrorException {
            WxCpService wxCpService = WxCpConfiguration.getCpSvc(appAgentId);
            WxCpAgentService agentService = new WxCpAgentServiceImpl(wxCpService);
            agentService.set(wxCpAgent);
        }

        public static List<WxCpAgent> list(int appAgentId) throws WxErrorException {
            WxCpService wxCpService = WxCpConfiguration.getCpSvc(appAgentId);
            WxCpAgentService agentService = new WxCpAgentServiceImpl(wxCpService);
            return agentService.list();
        }
    }

    public static class UserHelper{

        public static List<WxCpUser> getUserByDepartment(int appAgentId, Long deptId) throws Exception {
            WxCpService wxCpService = WxCpConfiguration.getCpSvc(appAgentId);
            WxCpUserService userService = new WxCpUserServiceImpl(wxCpService);
            // true includes members of sub-departments; the status argument is passed through as
            // given.
            List<WxCpUser> listByDepartment=userService.listByDepartment(deptId, true, 0);

            return listByDepartment;
        }

        /**
         * Keyed by userId, so a user found in several departments appears once, with the last copy
         * read kept.
         */
        public static Map<String, WxCpUser> getAllCpUser(Integer appAgentId, List<Long> deptIds) throws Exception {
            Map<String, WxCpUser> map = new HashMap<>();
            for(Long deptId : deptIds) {
                List<WxCpUser> listByDepartment = getUserByDepartment(appAgentId, deptId);
                if(listByDepartment != null) {
                    for (WxCpUser wxCpUser : listByDepartment) {
                        map.put(wxCpUser.getUserId(), wxCpUser);
                    }
                }
            }
            return map;
        }

        /**
         * Collects the id of every department from DeptHelper and delegates; since each department
         * lookup also returns sub-department members, users are fetched more than once and merged
         * by userId.
         */
        public static Map<String, WxCpUser>  getAllCpUser(Integer appAgentId) throws Exception {
            Map<String, WxCpUser> map = new HashMap<>();
            List<WxCpDepart> cpDepartmentList = DeptHelper.getCpDepartmentList(appAgentId);
            List<Long> deptIds = new ArrayList<>();
            for(WxCpDepart wxCpDepart : cpDepartmentList) {
                deptIds.add(wxCpDepart.getId());
            }
            return getAllCpUser(appAgentId, deptIds);
        }

        /**
         * optType "new" creates the user; any other value, including null, updates it.
         */
        public static void createOrUpdateUser(Integer appAgentId, WxCpUser cpUser, String optType) throws WxErrorException {
            WxCpService wxCpService = WxCpConfiguration.getCpSvc(appAgentId);
            WxCpUserService wxCpUserService = new WxCpUserServiceImpl(wxCpService);
            if("new".equals(optType)) {
                wxCpUserService.create(cpUser);
            }else {
                wxCpUserService.update(cpUser);
            }
        }

        public static void deleteByUserIds(Integer appAgentId, String... userIds) throws Exception {
            WxCpService wxCpService = WxCpConfiguration.getCpSvc(appAgentId);
            WxCpUserService userService = new WxCpUserServiceImpl(wxCpService);
            userService.delete(userIds);
        }
    }

    public static class DeptHelper{
        /**
         * list(null) requests all departments; an API error is replaced by a runtime exception
         * that carries the CODE_1011 message.
         */
        public static List<WxCpDepart> getCpDepartmentList(Integer appAgentId){
            WxCpService wxCpService = WxCpConfiguration.getCpSvc(appAgentId);
            WxCpDepartmentService departmentService = new WxCpDepartmentServiceImpl(wxCpService);
            List<WxCpDepart> list = null;
            try{
                list = departmentService.list(null);
            }catch (WxErrorException e){
                throw new RuntimeException(YigoWxCpErrorMsgEnum.CODE_1011.getMsg());
            }
            return list;
        }

        /**
         * optType "new" creates the department; any other value, including null, updates it.
         */
        public static void createOrUpdateDept(int appAgentId, WxCpDepart dept, String optType) throws WxErrorException {
            WxCpService wxCpService = WxCpConfiguration.getCpSvc(appAgentId);
            WxCpDepartmentService departmentService = new WxCpDepartmentServiceImpl(wxCpService);
            if("new".equals(optType)) {
                departmentService.create(dept);
            }else {
                departmentService.update(dept);
            }
        }
        public static void deleteDept(int appAgentId, Long deptId) throws WxErrorException {
            WxCpService wxCpService = WxCpConfiguration.getCpSvc(appAgentId);
            WxCpDepartmentService departmentService = new WxCpDepartmentServiceImpl(wxCpService);
            departmentService.delete(deptId);
        }
    }

    /**
     * Each call acts on the menu of the application that appAgentId selects.
     */
    public static class MenuHelper {

        public static void create(int appAgentId, WxMenu wxMenu) throws WxErrorException {
            WxCpService wxCpService = WxCpConfiguration.getCpSvc(appAgentId);
            WxCpMenuService menuService = new WxCpMenuServiceImpl(wxCpService);
            menuService.create(wxMenu);
        }

        public static void deleteMenu(int appAgentId) throws WxErrorException {
            WxCpService wxCpService = WxCpConfiguration.getCpSvc(appAgentId);
            WxCpMenuService menuService = new WxCpMenuServiceImpl(wxCpService);
            menuService.delete();
        }

        public static WxMenu get(int appAgentId) throws WxErrorException {
            WxCpService wxCpService = WxCpConfiguration.getCpSvc(appAgentId);
            WxCpMenuService menuService = new WxCpMenuServiceImpl(wxCpService);
            return menuService.get();
        }
    }
}
