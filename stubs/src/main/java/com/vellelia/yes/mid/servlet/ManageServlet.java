/*
 * Stand-in (stubs/) for the Yigo platform's ManageServlet: POST .../reload starts the platform again
 * on the current work dir (in the background; YigoAppState shows when it is ready); other POSTs do
 * nothing.
 */
package com.vellelia.yes.mid.servlet;

import com.vellelia.yes.mid.base.SvrInfo;
import com.vellelia.yes.mid.base.YigoAppState;
import com.vellelia.yes.mid.init.ServerStart;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ManageServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (request.getRequestURI().endsWith("/reload")) {
			String workDir = SvrInfo.getWorkDir();
			YigoAppState.setState(0);
			new Thread(() -> new ServerStart().start(workDir, true), "YigoReload").start();
		}
	}
}
