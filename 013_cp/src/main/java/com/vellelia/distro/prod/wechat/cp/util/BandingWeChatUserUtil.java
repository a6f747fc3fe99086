/*
 * Helpers for binding a WeChat Work user to a system operator. checkPassword checks a typed
 * password against the operator's stored password after RSA decryption with the PrivateKey system
 * parameter. bandingOperator writes the operator's OID into YC_VXCP_User_H for a WeChat user id.
 * checkVerifyCode checks an image captcha kept in the HTTP session.
 */
package com.vellelia.distro.prod.wechat.cp.util;

import com.vellelia.distro.prod.wechat.cp.db.CpAppUserDB;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.para.SysPara;
import com.vellelia.yigo.mid.rsa.RSAMidUtil;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

public class BandingWeChatUserUtil {

    /**
     * Returns a map where statu is true on a match. On a mismatch statu is false and error holds
     * the message. If no operator has the code, the value passed to decryption is null.
     */
    public static Map<String, Object> checkPassword(DefaultContext context, String code, String password) throws Throwable {

        Map<String, Object> result = new HashMap<>();

        String sql = "select * from sys_operator where code =?";

        DataTable dt = context.getDBManager().execPrepareQuery(sql, new Object[]{code});

        String psd = null;
        // Only the first row returned for the code is read.
        if (dt.first()) {
            psd = dt.getString("password");
        }

        // Exact, case-sensitive comparison against the decrypted stored password.
        if (!password.equals(decryptByPrivate(context, psd))) {
            result.put("statu", false);
            result.put("error", "密码不正确");
        } else {
            result.put("statu", true);
        }

        return result;
    }


    private static String decryptByPrivate(DefaultContext context, String password) throws Throwable {
        String privateKey = SysPara.getInstance().get("PrivateKey");

        String decodePassword = RSAMidUtil.decryptByPrivate(privateKey, password);

        return decodePassword;
    }

    public static String bandingOperator(DefaultContext context, String username, String code) throws Throwable {
        // 登录按 YC_VXCP_User_H.Operator 查找操作员, 绑定也写在这里
        String upSql = "update YC_VXCP_User_H set Operator = (select OID from sys_operator where code=?) where WxUserId=?";
        // rowNum is the number of YC_VXCP_User_H rows whose WxUserId equals username. Zero makes
        // the method return the message instead of success.
        int rowNum = context.getDBManager().execPrepareUpdate(upSql, new Object[]{code, username});
        if (rowNum <= 0) {
            return "请确认用户代码是否正确！";
        }
        // Runs only after at least one row changed.
        CpAppUserDB.clear();
        return "success";
    }

    public static boolean checkVerifyCode(String input, HttpServletRequest request) throws Throwable {
        // getSession(true) creates a session when none exists. In that case the stored code is
        // null, and equalsIgnoreCase with null is false, so no input matches.
        String test = (String) request.getSession(true).getAttribute(CreateImage.KEY_VERIFY_CODE_IN_SESSION);
        boolean result = !BandingWeChatUserUtil.isEmpty(input) && input.equalsIgnoreCase(test);
        if (true == result) {
            // After a match the stored code is replaced with a random UUID, so the same captcha
            // cannot pass a second time.
            request.getSession(true).setAttribute(CreateImage.KEY_VERIFY_CODE_IN_SESSION, UUID.randomUUID().toString());
        }
        return result;
    }


    /**
     * True only for null or the exact empty string. Whitespace counts as content.
     */
    private static boolean isEmpty(Object str) {
        return ((str == null) || ("".equals(str)));
    }

}
