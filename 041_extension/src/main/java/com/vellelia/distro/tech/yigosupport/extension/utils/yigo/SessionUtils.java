/*
 * Provides a platform DefaultContext bound to a user session in one of four ways: full password
 * login, password-less backend login, attaching an existing session by client ID, or binding a
 * background operator by code. The wrapper methods create a context with ContextBuilder, run the
 * work, commit on success and roll back on failure. They close the context in a finally block and
 * turn any Throwable into a RuntimeException. Client IDs are built from random UUIDs and written
 * into the context's Env. getLoginSession resolves them against PC sessions first, then mobile
 * sessions.
 */
package com.vellelia.distro.tech.yigosupport.extension.utils.yigo;

import com.vellelia.distro.tech.commons.basis.MiscUtil;
import com.vellelia.yigo.mid.auth.Login;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.base.LoginInfo;
import com.vellelia.yigo.mid.session.ISessionInfo;
import com.vellelia.yigo.mid.session.ISessionInfoMap;
import com.vellelia.yigo.mid.session.ISessionInfoProvider;
import com.vellelia.yigo.mid.session.SessionInfoProviderHolder;
import com.vellelia.yigo.mid.util.ContextBuilder;
import com.vellelia.yigo.struct.dict.Item;
import com.vellelia.yigo.struct.env.Env;
import com.vellelia.yigo.tools.dict.IDictCache;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.json.JSONObject;

public class SessionUtils {

	/**
	 * These mode values also select the session provider in getLoginSession.
	 */
	public static final int LOGIN_MODE_PC = 1;
	public static final int LOGIN_MODE_MOBILE = 2;

	private static final String ENV_TIME_PATTERN = "yyyy/MM/dd HH:mm:ss";

	/**
	 * This runs inside processWithContext with a null client ID, so attachSession finds nothing
	 * and login starts from an unattached context. The client ID is the prefix, a hyphen and a
	 * random UUID. A null password is sent as an empty string, and a failed login rolls back the
	 * context.
	 */
	public static String login(String prefix, String userCode, String password, int mode) {
		return processWithContext(null, (ctx) -> {
			Env env = ctx.getEnv();
			// Client ID
			String clientId = prefix + "-" + UUID.randomUUID().toString();
			env.setClientID(clientId);
			// Login
			String pass = null == password ? "" : password;
			LoginInfo loginInfo = new LoginInfo(userCode, pass, -1, mode, "", null);
			Login login = new Login(loginInfo);
			try {
				login.doLogin(ctx);
			} catch (Throwable ex) {
				throw MiscUtil.toRuntimeException(ex);
			}
			return clientId;
		});
	}

	public static String loginBackend(String userCode) {
		return loginBackend(userCode, LOGIN_MODE_PC);
	}

	/**
	 * This overload owns its context and commits only after the backend login succeeds.
	 */
	public static String loginBackend(String userCode, int loginMode) {
		DefaultContext ctx = null;
		try {
			// 创建上下文
			ctx = ContextBuilder.create();
			String clientId = loginBackend(ctx, userCode, loginMode, null);
			ctx.commit();
			return clientId;
		} catch (Throwable ex) {
			try {
				ctx.rollback();
			} catch (Throwable e) {
			}
			throw MiscUtil.toRuntimeException(ex);
		} finally {
			try {
				ctx.close();
			} catch (Throwable e) {
			}
		}
	}

	public static String loginBackend(DefaultContext ctx, String userCode, int loginMode, Map<String, Object> params) {
		return loginBackend(ctx, userCode, null, loginMode, params);
	}

	/**
	 * An empty or null clientID is replaced by a bare UUID with no prefix. SSOLogin skips the
	 * password check. UserID, Name and Time are then copied from the login result into Env, with
	 * Time treated as epoch milliseconds and formatted with ENV_TIME_PATTERN.
	 */
	public static String loginBackend(DefaultContext ctx, String userCode, String clientID, int loginMode,
			Map<String, Object> params) {
		Env env = ctx.getEnv();
		// 设置Client
		if (StringUtils.isEmpty(clientID)) {
			clientID = UUID.randomUUID().toString();
		}
		env.setClientID(clientID);
		LoginInfo loginInfo = new LoginInfo(userCode, "", -1, loginMode, "", params);
		SSOLogin ssoLogin = new SSOLogin(loginInfo);
		try {
			JSONObject loginResult = ssoLogin.doLogin(ctx);
			long userID = loginResult.getLong("UserID");
			wrapEnvSetUserID(env, userID);
			String userName = loginResult.getString("Name");
			env.setUserName(userName);
			long loginTime = loginResult.getLong("Time");
			env.setTime(DateFormatUtils.format(new Date(loginTime), ENV_TIME_PATTERN));
			env.setMode(loginMode);
		} catch (Throwable e) {
			throw MiscUtil.toRuntimeException(e);
		}
		return clientID;
	}

	private static void wrapEnvSetUserID(Env env, long userID) {
		Object euid = env.getUserID();
		if (euid instanceof Long) {
			env.setUserID(userID);
		} else {
			env.setUserID(userID);
		}
	}

	public static boolean attachSession(DefaultContext ctx, String clientId) {
		return attachSession(ctx, clientId, LOGIN_MODE_PC);
	}

	/**
	 * The loginMode argument is set after the session's own mode, so the caller's value wins. When
	 * no session matches, false is returned and Env is left untouched.
	 */
	public static boolean attachSession(DefaultContext ctx, String clientId, int loginMode) {
		Env env = ctx.getEnv();
		// Client connection info
		ISessionInfo si = getLoginSession(clientId);
		if (null != si) {
			env.setClientID(si.getClientID());
			env.setClientIP(si.getIP());
			env.setClusterid(si.getClusterID());
			env.setGuestUserID(si.getGuestUserID());
			env.setMode(si.getMode());
			env.setSessionParas(si.getSessionParas());
			env.setTicketID(si.getTicketID());
			wrapEnvSetUserID(env, si.getOperatorID());
			env.setRoleIDList(si.getRoleIDList());
			env.setMode(loginMode);
			env.setSessionParas(si.getSessionParas());
			return true;
		}
		return false;
	}

	public static boolean attachBackgroundSession(DefaultContext ctx, String userCode) {
		return attachBackgroundSession(ctx, userCode, LOGIN_MODE_PC);
	}

	/**
	 * The operator is located by its Code in the dictionary cache. The background client ID is
	 * "BG-" followed by a UUID. If no operator is found, false is returned and Env is not changed.
	 */
	public static boolean attachBackgroundSession(DefaultContext ctx, String userCode, int loginMode) {
		Env env = ctx.getEnv();
		// Look up the operator by code
		IDictCache cache = ctx.getVE().getDictCache();
		Item item = null;
		try {
			item = cache.locate("Operator", "Code", userCode, null, null, 7, null, null, 0);
		} catch (Throwable e) {
			throw MiscUtil.toRuntimeException(e);
		}
		if (null != item) {
			Long userID = item.getID();
			env.setClientID("BG-" + UUID.randomUUID());
			wrapEnvSetUserID(env, userID);
			env.setUserCode(userCode);
			env.setMode(loginMode);
			return true;
		}
		return false;
	}

	/**
	 * A blank ID returns null without any lookup. If neither the PC nor the mobile session map
	 * holds the ID, null is returned.
	 */
	public static ISessionInfo getLoginSession(String clientID) {
		if (StringUtils.isBlank(clientID)) {
			return null;
		}
		ISessionInfoProvider p = SessionInfoProviderHolder.getProvider(LOGIN_MODE_PC);
		ISessionInfoMap sim = p.getSessionInfoMap();
		ISessionInfo session = sim.get(clientID);
		if (null == session) {
			p = SessionInfoProviderHolder.getProvider(LOGIN_MODE_MOBILE);
			session = p.getSessionInfoMap().get(clientID);
		}
		return session;
	}

	/**
	 * This is a unit of work run against a prepared context. It may throw any Throwable, which the
	 * calling wrapper rolls back and rethrows as a RuntimeException.
	 */
	public static interface YigoRunnable<T> {
		public T run(DefaultContext ctx) throws Throwable;
	}

	/**
	 * passwordCheck is overridden with an empty body, so a login proceeds with an empty password.
	 * loginBackend relies on this.
	 */
	public static class SSOLogin extends Login {
		public SSOLogin(LoginInfo loginInfo) {
			super(loginInfo);
		}

		@Override
		protected void passwordCheck(DefaultContext ctx) {
		}
	}

	/**
	 * The result of attachSession is ignored, so the runner still executes when the client ID
	 * matches no session.
	 */
	public static <T> T processWithContext(String clientId, YigoRunnable<T> runner) {
		DefaultContext context = null;
		try {
			// 创建上下文
			context = ContextBuilder.create();
			attachSession(context, clientId);
			T result = runner.run(context);
			context.commit();
			return result;
		} catch (Throwable ex) {
			if (null != context) {
				try {
					context.rollback();
				} catch (Throwable e) {
				}
			}
			throw MiscUtil.toRuntimeException(ex);
		} finally {
			if (null != context) {
				try {
					context.close();
				} catch (Throwable e) {
				}
			}
		}
	}

	/**
	 * The result of attachBackgroundSession is ignored, so an unknown user code still runs the
	 * runner without a user. A failed dictionary lookup rolls back the context.
	 */
	public static <T> T processWithBackgroundContext(String userCode, YigoRunnable<T> runner) {
		DefaultContext context = null;
		try {
			// 创建上下文
			context = ContextBuilder.create();
			attachBackgroundSession(context, userCode);
			T result = runner.run(context);
			context.commit();
			return result;
		} catch (Throwable ex) {
			if (null != context) {
				try {
					context.rollback();
				} catch (Throwable e) {
				}
			}
			throw MiscUtil.toRuntimeException(ex);
		} finally {
			if (null != context) {
				try {
					context.close();
				} catch (Throwable e) {
				}
			}
		}
	}

}
