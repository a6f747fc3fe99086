/*
 * Stand-in (stubs/) for the Yigo platform's ServiceDispatch servlet (/servlet): runs the service the
 * request names (parameters "service", "cmd" and the rest, session by "clientID" parameter, header or
 * cookie) through ServiceUtil.dispatch and writes the result as JSON (a DataTable as its rows in the
 * form of a Document's JSON table); an error gives HTTP 500 and
 * {"error":{"code":..,"message":..}}. The services are listed in ServiceProviderFactory.
 */
package com.vellelia.yes.mid.servlet;

import com.vellelia.yigo.common.exception.CoreException;
import com.vellelia.yigo.common.json.JSONSerializable;
import com.vellelia.yigo.mid.server.dispatcher.util.ServiceUtil;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class ServiceDispatch extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		req.setCharacterEncoding("UTF-8");
		ServiceUtil.ServiceRequest sreq = new ServiceUtil.ServiceRequest();
		for (Enumeration<String> names = req.getParameterNames(); names.hasMoreElements();) {
			String name = names.nextElement();
			sreq.setParameter(name, req.getParameter(name));
		}
		sreq.setClientID(clientID(req));
		sreq.setHost(req.getServerName());
		sreq.setPort(String.valueOf(req.getServerPort()));
		sreq.setIP(req.getRemoteAddr());
		sreq.setContextName(req.getContextPath());
		sreq.setLanguage(req.getLocale().getLanguage());
		sreq.setLocale(req.getLocale().toString());
		if (null != req.getParameter("mode")) {
			sreq.setMode(Integer.parseInt(req.getParameter("mode")));
		}
		String body;
		try {
			body = toJSON(ServiceUtil.dispatch(sreq));
			resp.setStatus(HttpServletResponse.SC_OK);
		} catch (Throwable e) {
			CoreException ce = ServiceUtil.toCoreException(e);
			JSONObject error = new JSONObject();
			error.put("code", ce.getCode());
			error.put("message", String.valueOf(ce.getMessage()));
			body = new JSONObject().put("error", error).toString();
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		resp.setContentType("application/json;charset=UTF-8");
		resp.getWriter().write(body);
	}

	static String clientID(HttpServletRequest req) {
		String id = req.getParameter("clientID");
		if (StringUtils.isBlank(id)) {
			id = req.getHeader("clientID");
		}
		if (StringUtils.isBlank(id) && null != req.getCookies()) {
			for (Cookie c : req.getCookies()) {
				if ("clientID".equals(c.getName())) {
					id = c.getValue();
				}
			}
		}
		return id;
	}

	private static String toJSON(Object result) throws Throwable {
		if (result instanceof JSONSerializable) {
			return ((JSONSerializable) result).toJSON().toString();
		}
		if (result instanceof DataTable) {
			return ((DataTable) result).rowsToJSON().toString();
		}
		return JSONObject.valueToString(result);
	}
}
