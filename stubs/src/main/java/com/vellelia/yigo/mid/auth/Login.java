/*
 * Stand-in (stubs/) for the Yigo platform's Login: checks the operator (table SYS_Operator, by Code)
 * and the password, then keeps a session for the context's client id (a new id when it has none) in
 * the session map of the login mode and fills the context's Env. The stored password is the RSA text
 * RSAMidUtil.encryptByPublic makes with SysPara's PublicKey, or plain text (e.g. an empty password).
 */
package com.vellelia.yigo.mid.auth;

import com.vellelia.yes.mid.auth.cache.SessionInfo;
import com.vellelia.yigo.common.exception.CoreException;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.base.LoginInfo;
import com.vellelia.yigo.mid.para.SysPara;
import com.vellelia.yigo.mid.rsa.RSAMidUtil;
import com.vellelia.yigo.mid.session.SessionInfoProviderHolder;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.env.Env;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class Login {
	public static final int ERR_NO_USER = 1001;
	public static final int ERR_PASSWORD = 1002;

	private final LoginInfo loginInfo;
	private DataTable operator;

	public Login(LoginInfo loginInfo) {
		this.loginInfo = loginInfo;
	}

	public JSONObject doLogin(DefaultContext context) throws Throwable {
		operator = context.getDBManager().execPrepareQuery(
				"select OID, Code, Name, Password from SYS_Operator where Code = ?", loginInfo.getUser());
		if (!operator.first()) {
			throw new CoreException(ERR_NO_USER, "用户不存在: " + loginInfo.getUser());
		}
		passwordCheck(context);

		Env env = context.getEnv();
		String clientID = env.getClientID();
		if (StringUtils.isBlank(clientID)) {
			clientID = UUID.randomUUID().toString();
		}
		long time = System.currentTimeMillis();
		int mode = loginInfo.getMode() > 0 ? loginInfo.getMode() : 1;
		SessionInfo si = new SessionInfo(clientID, operator.getLong("OID"), operator.getString("Code"),
				operator.getString("Name"), mode, env.getClientIP(), loginInfo.getParas());
		SessionInfoProviderHolder.getProvider(mode).getSessionInfoMap().put(si);
		SessionInfoProviderHolder.applyTo(si, env);
		env.setTime(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(time)));

		JSONObject result = new JSONObject();
		result.put("clientID", clientID);
		result.put("UserID", si.getOperatorID());
		result.put("Code", si.getOperatorCode());
		result.put("Name", si.getOperatorName());
		result.put("Time", time);
		return result;
	}

	protected void passwordCheck(DefaultContext context) throws Throwable {
		String stored = StringUtils.defaultString(operator.getString("Password"));
		String given = StringUtils.defaultString(loginInfo.getPassword());
		String plain = decrypt(stored);
		if (!given.equals(null == plain ? stored : plain)) {
			throw new CoreException(ERR_PASSWORD, "密码错误");
		}
	}

	private static String decrypt(String stored) {
		try {
			return RSAMidUtil.decryptByPrivate(SysPara.getInstance().get("PrivateKey"), stored);
		} catch (Throwable e) {
			return null;
		}
	}
}
