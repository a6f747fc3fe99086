/*
 * Sets up login state on a DefaultContext in one of four ways: a password login, a login by user
 * code without password check, reattaching an existing session by ClientID, or writing an operator
 * identity straight into Env. processWithContext and processWithBackgroundContext own the whole
 * context lifecycle: create, attach identity, run the callback, commit, roll back on any
 * Throwable, and close. Overloads that take a context leave commit and close to the caller.
 * Checked failures are rethrown unchecked through MiscUtil.
 */
package com.vellelia.distro.tech.yigosupport.extension.utils.yigo;

import com.vellelia.distro.tech.commons.basis.MiscUtil;
import com.vellelia.yes.tools.dic.proxy.IDictCacheProxy;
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

import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.json.JSONObject;

public class SessionUtils {

	/**
	 * A callback run inside a managed context. It may throw any Throwable, which causes a rollback
	 * and is rethrown unchecked.
	 */
	public interface YigoRunnable<T> {

		T run(DefaultContext tc) throws Throwable;
	}

	/**
	 * These mode values go into LoginInfo and Env.setMode. Overloads that omit the mode use PC.
	 */
	public static final int LOGIN_MODE_PC = 1;
	public static final int LOGIN_MODE_MOBILE = 2;

	/**
	 * loginBackend uses this pattern to turn the epoch-millisecond Time from the login result into
	 * Env's time string.
	 */
	private static final String ENV_TIME_PATTERN = "yyyy/MM/dd HH:mm:ss";

	public static String login(final String prefix, final String userCode, final String password, final int mode) {
		// A null ClientID makes attachSession find no session, so the login runs on a fresh
		// context that is committed afterwards.
		return processWithContext(null, ctx -> {
			Env env = ctx.getEnv();
			// The ClientID is the prefix, a hyphen and a random UUID. It is returned so that later
			// calls can reattach the session.
			String clientId = prefix + "-" + UUID.randomUUID().toString();
			env.setClientID(clientId);
			String pass = null == password ? "" : password;
			LoginInfo loginInfo = new LoginInfo(userCode, pass, -1L, mode, "", null);

			Login login = new Login(loginInfo);

			try {
				login.doLogin(ctx);
			} catch (Throwable ex) {
				throw MiscUtil.toRuntimeException(ex);
			}

			return clientId;
		});
	}

	/**
	 * 登录后台线程，PC 模式
	 * 
	 * @param userCode 用户名
	 * @return ClientID
	 */
	public static String loginBackend(String userCode) {
		return loginBackend(userCode, LOGIN_MODE_PC);
	}

	/**
	 * 登录后台线程
	 * 
	 * @param userCode  用户名
	 * @param loginMode 登录模式
	 * @return ClientID
	 */
	public static String loginBackend(String userCode, int loginMode) {
		DefaultContext ctx = null;
		try {
			ctx = ContextBuilder.create();
			// The four-argument overload does the login. This wrapper only adds commit, rollback
			// and close around it.
			String clientId = loginBackend(ctx, userCode, loginMode, null);
			ctx.commit();
			return clientId;
		} catch (Throwable ex) {
			// If ContextBuilder.create throws, ctx is still null. The rollback and close then fail
			// inside their empty catches, so the original exception is the one rethrown.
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

	/**
	 * Logs in through SSOLogin with an empty password and copies the user ID, name and time from
	 * the JSON result into Env. Unlike login, the ClientID has no prefix.
	 */
	public static String loginBackend(DefaultContext ctx, String userCode, int loginMode, Map<String, Object> params) {
		Env env = ctx.getEnv();
		String clientId = UUID.randomUUID().toString();
		env.setClientID(clientId);

		LoginInfo loginInfo = new LoginInfo(userCode, "", -1L, loginMode, "", params);
		SSOLogin ssoLogin = new SSOLogin(loginInfo);
		try {
			JSONObject loginResult = ssoLogin.doLogin(ctx);
			long userID = loginResult.getLong("UserID");
			env.setUserID(userID);
			String userName = loginResult.getString("Name");
			env.setUserName(userName);
			long loginTime = loginResult.getLong("Time");
			env.setTime(DateFormatUtils.format(new Date(loginTime), ENV_TIME_PATTERN));
			env.setMode(loginMode);
		} catch (Throwable e) {
			throw MiscUtil.toRuntimeException(e);
		}

		return clientId;
	}

	/**
	 * 使用 ClientID 恢复登录信息，PC 模式
	 * 
	 * @param ctx      Context
	 * @param clientId ClientID
	 * @return 是否成功
	 */
	public static boolean attachSession(DefaultContext ctx, String clientId) {
		return attachSession(ctx, clientId, LOGIN_MODE_PC);
	}

	/**
	 * 使用 ClientID 恢复登录信息
	 * 
	 * @param ctx       Context
	 * @param clientId  ClientID
	 * @param loginMode 登录模式
	 * @return 是否成功
	 */
	public static boolean attachSession(DefaultContext ctx, String clientId, int loginMode) {
		Env env = ctx.getEnv();

		// A blank or unknown ClientID gives null, which leaves Env untouched and returns false.
		ISessionInfo si = getLoginSession(clientId);
		if (null != si) {
			env.setClientID(si.getClientID());
			env.setClientIP(si.getIP());
			env.setClusterid(si.getClusterID());

			env.setGuestUserID(si.getGuestUserID());
			// The session's mode is overwritten below by loginMode, so Env ends up with the
			// caller's mode.
			env.setMode(si.getMode());

			env.setSessionParas(si.getSessionParas());
			env.setTicketID(si.getTicketID());
			env.setUserID(si.getOperatorID());
			env.setRoleIDList(si.getRoleIDList());

			// 附加信息
			env.setMode(loginMode);
			env.setSessionParas(si.getSessionParas());

			return true;
		} else {
			return false;
		}
	}

	/**
	 * 使用用户代码设置后台登录信息，PC 模式
	 * 
	 * @param ctx      Context
	 * @param userCode 用户代码
	 * @return 是否成功
	 */
	public static boolean attachBackgroundSession(DefaultContext ctx, String userCode) {
		return attachBackgroundSession(ctx, userCode, LOGIN_MODE_PC);
	}

	/**
	 * 使用用户代码设置后台登录信息
	 * 
	 * @param ctx       Context
	 * @param userCode  用户代码
	 * @param loginMode 登录模式
	 * @return 是否成功
	 */
	public static boolean attachBackgroundSession(DefaultContext ctx, String userCode, int loginMode) {
		Env env = ctx.getEnv();

		IDictCacheProxy proxy = ctx.getVE().getDictCache();
		Item item = null;
		try {
			// Finds the Operator dictionary entry whose Code equals userCode. A lookup error
			// becomes a runtime exception, while no match returns false with Env unchanged.
			item = proxy.locate("Operator", "Code", userCode, null, null, 7);
		} catch (Throwable e) {
			throw MiscUtil.toRuntimeException(e);
		}

		if (null != item) {
			Long userID = item.getID();
			// The ClientID is BG- plus a random UUID. Only Env fields are written, and no login
			// call is made.
			env.setClientID("BG-" + UUID.randomUUID());
			env.setUserID(userID);
			env.setUserCode(userCode);

			env.setMode(loginMode);

			return true;
		} else {
			return false;
		}
	}

	public static ISessionInfo getLoginSession(String clientID) {
		if (StringUtils.isBlank(clientID)) {
			return null;
		}

		// The second provider is queried only when the first has no entry for this ID.
		ISessionInfoProvider p = SessionInfoProviderHolder.getProvider(1);
		ISessionInfoMap sim = p.getSessionInfoMap();
		ISessionInfo session = sim.get(clientID);
		if (null == session) {
			p = SessionInfoProviderHolder.getProvider(2);
			session = p.getSessionInfoMap().get(clientID);
		}

		return session;
	}

	public static <T> T processWithContext(String clientId, YigoRunnable<T> runner) {
		DefaultContext context = null;
		try {
			context = ContextBuilder.create();
			// The attach result is ignored, so an unknown ClientID still runs the callback, just
			// without session data.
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

	public static <T> T processWithBackgroundContext(String userCode, YigoRunnable<T> runner) {
		DefaultContext context = null;
		try {
			context = ContextBuilder.create();
			// This result is also ignored, so an unmatched userCode runs the callback with no user
			// set.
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

	/**
	 * A Login whose password check does nothing, so loginBackend can log a user in by code alone.
	 */
	public static class SSOLogin extends Login {

		public SSOLogin(LoginInfo loginInfo) {
			super(loginInfo);
		}

		@Override
		protected void passwordCheck(DefaultContext tc) {
			// 不校验密码
		}

	}

}
