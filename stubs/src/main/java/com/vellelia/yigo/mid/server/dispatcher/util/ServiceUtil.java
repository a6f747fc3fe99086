/*
 * Stand-in (stubs/) for the Yigo platform's ServiceUtil: requests, responses, the local dispatcher
 * (runs the service here: session of the request's client id, filter, custom command or the service,
 * commit; on error rollback and the error into the response), and dispatch() that /servlet uses
 * (asks ServiceDispatcherFactory first, sets the filters and custom command of the call).
 */
package com.vellelia.yigo.mid.server.dispatcher.util;

import com.vellelia.yes.common.struct.StringHashMap;
import com.vellelia.yes.mid.base.DefaultMidVEFactory;
import com.vellelia.yes.mid.server.dispatcher.ServiceDispatcherFactory;
import com.vellelia.yes.mid.service.cmd.CustomCmdFactory;
import com.vellelia.yes.mid.service.filter.ServiceFilterFactory;
import com.vellelia.yigo.common.exception.CoreException;
import com.vellelia.yigo.common.util.TypeConvertor;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.server.IServiceRequest;
import com.vellelia.yigo.mid.server.IServiceResponse;
import com.vellelia.yigo.mid.server.dispatcher.IServiceDispatcher;
import com.vellelia.yigo.mid.service.ICustomCmd;
import com.vellelia.yigo.mid.service.IServiceFilter;
import com.vellelia.yigo.mid.service.IServiceProvider;
import com.vellelia.yigo.mid.service.provider.ServiceProviderFactory;
import com.vellelia.yigo.mid.session.ISessionInfo;
import com.vellelia.yigo.mid.session.SessionInfoProviderHolder;

import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceUtil {
	private static final Logger log = LoggerFactory.getLogger(ServiceUtil.class);

	public static final int ERR_NO_SESSION = 1003;
	public static final int ERR_SERVICE = -1;

	public static IServiceRequest createRequest() {
		return new ServiceRequest();
	}

	public static IServiceResponse createResponse() {
		return new ServiceResponse();
	}

	public static IServiceDispatcher createLocalDispatcher(IServiceRequest request) {
		return new LocalDispatcher();
	}

	/**
	 * Runs a call the way /servlet does and gives its result (throws its error).
	 */
	public static Object dispatch(IServiceRequest request) throws Throwable {
		String service = TypeConvertor.toString(request.getParameter("service"));
		String cmd = TypeConvertor.toString(request.getParameter("cmd"));
		DefaultMidVEFactory vef = new DefaultMidVEFactory(request.getHost(), request.getPort());
		@SuppressWarnings("unchecked")
		IServiceProvider<DefaultContext> provider = ServiceProviderFactory.getPrototype(service, vef);
		StringHashMap<Object> args = request.getParameterMap();
		DefaultContext idContext = provider.newServiceContext(vef);
		String serviceId;
		try {
			serviceId = provider.getServiceId(idContext, cmd, args);
		} finally {
			idContext.close();
		}
		IServiceDispatcher dispatcher = ServiceDispatcherFactory.getInstance().find(serviceId, args);
		if (null == dispatcher) {
			dispatcher = createLocalDispatcher(request);
		}
		dispatcher.setFilter(ServiceFilterFactory.getInstance().create(serviceId, args));
		dispatcher.setCustomCmd(CustomCmdFactory.getInstance().create(serviceId, args));
		IServiceResponse response = createResponse();
		dispatcher.processService(request, response);
		return response.getResult();
	}

	public static CoreException toCoreException(Throwable e) {
		if (e instanceof CoreException) {
			return (CoreException) e;
		}
		Throwable cause = null == e.getCause() || e.getMessage() != null ? e : e.getCause();
		return new CoreException(ERR_SERVICE, String.valueOf(cause.getMessage()), e);
	}

	private static class LocalDispatcher implements IServiceDispatcher {
		private IServiceFilter filter;
		private ICustomCmd customCmd;

		@Override
		public void setFilter(IServiceFilter filter) {
			this.filter = filter;
		}

		@Override
		public void setCustomCmd(ICustomCmd customCmd) {
			this.customCmd = customCmd;
		}

		@Override
		public void processService(IServiceRequest request, IServiceResponse response) throws Throwable {
			String service = TypeConvertor.toString(request.getParameter("service"));
			String cmd = TypeConvertor.toString(request.getParameter("cmd"));
			DefaultMidVEFactory vef = new DefaultMidVEFactory(request.getHost(), request.getPort());
			StringHashMap<Object> args = request.getParameterMap();
			DefaultContext ctx = null;
			try {
				@SuppressWarnings("unchecked")
				IServiceProvider<DefaultContext> provider = ServiceProviderFactory.getPrototype(service, vef);
				ctx = provider.newServiceContext(vef);
				ctx.getEnv().setClientIP(request.getIP());
				ctx.getEnv().setLocale(request.getLocale());
				ISessionInfo si = SessionInfoProviderHolder.find(request.getClientID());
				if (null != si) {
					SessionInfoProviderHolder.applyTo(si, ctx.getEnv());
				} else if (provider.needSession()) {
					throw new CoreException(ERR_NO_SESSION, "未登录或会话已失效");
				} else if (StringUtils.isNotBlank(request.getClientID())) {
					ctx.getEnv().setClientID(request.getClientID());
				}
				Object headInfos = args.get("headinfos");
				if (null != headInfos && StringUtils.isNotBlank(headInfos.toString())) {
					ctx.setHeadInfos(new JSONObject(headInfos.toString()).toMap());
				}
				try {
					if (null != filter) {
						filter.checkSecurity(ctx, args);
						filter.preProcess(ctx, args);
					}
					Object result = null != customCmd ? customCmd.doCmd(ctx, args) : provider.process(ctx, cmd, args);
					if (null != filter) {
						filter.postProcess(ctx, args);
					}
					ctx.commit();
					response.setResult(result);
				} catch (Throwable e) {
					if (null != filter) {
						try {
							filter.errorProcess(ctx, args, e);
						} catch (Throwable fe) {
							log.error("服务过滤器 errorProcess 出错", fe);
						}
					}
					throw e;
				} finally {
					if (null != filter) {
						filter.finalProcess(ctx, args);
					}
				}
			} catch (Throwable e) {
				log.error("服务 " + service + "/" + cmd + " 出错", e);
				if (null != ctx) {
					try {
						ctx.rollback();
					} catch (Throwable re) {
						log.error("回滚出错", re);
					}
				}
				response.setException(toCoreException(e));
			} finally {
				if (null != ctx) {
					try {
						ctx.close();
					} catch (Throwable ce) {
						log.error("关闭上下文出错", ce);
					}
				}
			}
		}
	}

	private static class ServiceResponse implements IServiceResponse {
		private Object result;
		private CoreException exception;

		@Override
		public Object getResult() {
			if (null != exception) {
				throw exception;
			}
			return result;
		}

		@Override
		public void setResult(Object result) {
			this.result = result;
		}

		@Override
		public void setException(CoreException exception) {
			this.exception = exception;
		}
	}

	public static class ServiceRequest implements IServiceRequest {
		private String clientID;
		private String host;
		private String port;
		private int mode = 1;
		private String ip;
		private String contextName;
		private String language;
		private String locale;
		private final StringHashMap<Object> parameters = new StringHashMap<>();

		@Override
		public Object getParameter(String key) {
			return parameters.get(key);
		}

		public void setParameter(String key, Object value) {
			parameters.put(key, value);
		}

		@Override
		public StringHashMap<Object> getParameterMap() {
			return parameters;
		}

		@Override
		public String getClientID() {
			return clientID;
		}

		public void setClientID(String clientID) {
			this.clientID = clientID;
		}

		@Override
		public String getHost() {
			return host;
		}

		public void setHost(String host) {
			this.host = host;
		}

		@Override
		public String getPort() {
			return port;
		}

		public void setPort(String port) {
			this.port = port;
		}

		@Override
		public String getIP() {
			return ip;
		}

		public void setIP(String ip) {
			this.ip = ip;
		}

		public void setMode(int mode) {
			this.mode = mode;
		}

		@Override
		public String getLocale() {
			return locale;
		}

		public void setLocale(String locale) {
			this.locale = locale;
		}

		public void setContextName(String contextName) {
			this.contextName = contextName;
		}

		public void setLanguage(String language) {
			this.language = language;
		}

		@Override
		public JSONObject toJSON() {
			JSONObject json = new JSONObject();
			json.put("clientID", clientID);
			json.put("host", host);
			json.put("port", port);
			json.put("mode", mode);
			json.put("ip", ip);
			json.put("contextName", contextName);
			json.put("language", language);
			json.put("locale", locale);
			JSONObject paras = new JSONObject();
			parameters.forEach((k, v) -> paras.put(k, null == v ? JSONObject.NULL : v));
			json.put("parameters", paras);
			return json;
		}

		@Override
		public void formJSON(JSONObject json) {
			clientID = json.optString("clientID", null);
			host = json.optString("host", null);
			port = json.optString("port", null);
			mode = json.optInt("mode", 1);
			ip = json.optString("ip", null);
			contextName = json.optString("contextName", null);
			language = json.optString("language", null);
			locale = json.optString("locale", null);
			parameters.clear();
			JSONObject paras = json.optJSONObject("parameters");
			if (null != paras) {
				for (Iterator<String> it = paras.keys(); it.hasNext();) {
					String k = it.next();
					Object v = paras.get(k);
					parameters.put(k, JSONObject.NULL.equals(v) ? null
							: v instanceof JSONObject || v instanceof JSONArray ? v.toString() : v);
				}
			}
		}
	}
}
