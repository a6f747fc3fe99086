/*
 * Stand-in (stubs/) for the Yigo platform's AttachmentServlet (/attach), for a logged-in client
 * ("clientID" parameter, header or cookie):
 *   GET  formKey, path [, provider]           -> the file's bytes (404 when there is none)
 *   POST formKey, fileName, oid [, provider, seriesPath], body = the file's bytes (Content-Type application/octet-stream) -> the stored path (JSON string)
 * through AttachmentUtil.newProvider(provider).
 */
package com.vellelia.yes.mid.servlet;

import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.file.provider.IAttachmentProvider;
import com.vellelia.yigo.mid.file.util.AttachmentUtil;
import com.vellelia.yigo.mid.session.ISessionInfo;
import com.vellelia.yigo.mid.session.SessionInfoProviderHolder;
import com.vellelia.yigo.mid.util.ContextBuilder;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class AttachmentServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	private interface Work {
		void run(DefaultContext ctx, IAttachmentProvider provider) throws Throwable;
	}

	private void process(HttpServletRequest req, HttpServletResponse resp, Work work) throws ServletException, IOException {
		ISessionInfo si = SessionInfoProviderHolder.find(ServiceDispatch.clientID(req));
		if (null == si) {
			resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "未登录或会话已失效");
			return;
		}
		DefaultContext ctx = ContextBuilder.create();
		try {
			SessionInfoProviderHolder.applyTo(si, ctx.getEnv());
			work.run(ctx, AttachmentUtil.newProvider(req.getParameter("provider"), ctx.getVE()));
			ctx.commit();
		} catch (Throwable e) {
			throw new ServletException(e);
		} finally {
			try {
				ctx.close();
			} catch (Throwable e) {
				log("关闭上下文出错", e);
			}
		}
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		process(req, resp, (ctx, provider) -> {
			byte[] data = provider.download(ctx, req.getParameter("formKey"), req.getParameter("path"));
			if (null == data) {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			resp.setContentType("application/octet-stream");
			resp.getOutputStream().write(data);
		});
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		process(req, resp, (ctx, provider) -> {
			byte[] data = IOUtils.toByteArray(req.getInputStream());
			String path = provider.upload(ctx, req.getParameter("fileName"), req.getParameter("formKey"),
					Long.parseLong(req.getParameter("oid")), null, req.getParameter("seriesPath"), data, false);
			resp.setContentType("application/json;charset=UTF-8");
			resp.getWriter().write(JSONObject.quote(path));
		});
	}
}
