/*
 * Stand-in (stubs/) for the Yigo platform's GZIPFilter: gzip-compresses the response when the request
 * accepts gzip (Accept-Encoding).
 */
package com.vellelia.yes.mid.filter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.zip.GZIPOutputStream;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class GZIPFilter implements Filter {

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		String accept = ((HttpServletRequest) request).getHeader("Accept-Encoding");
		if (null == accept || !accept.toLowerCase().contains("gzip")) {
			chain.doFilter(request, response);
			return;
		}
		HttpServletResponse resp = (HttpServletResponse) response;
		resp.setHeader("Content-Encoding", "gzip");
		resp.addHeader("Vary", "Accept-Encoding");
		GzipResponse wrapped = new GzipResponse(resp);
		try {
			chain.doFilter(request, wrapped);
		} finally {
			wrapped.finish();
		}
	}

	private static class GzipResponse extends HttpServletResponseWrapper {
		private GZIPOutputStream gzip;
		private ServletOutputStream out;
		private PrintWriter writer;

		GzipResponse(HttpServletResponse response) {
			super(response);
		}

		@Override
		public void setContentLength(int len) {
		}

		@Override
		public void setContentLengthLong(long len) {
		}

		@Override
		public ServletOutputStream getOutputStream() throws IOException {
			if (null == out) {
				gzip = new GZIPOutputStream(getResponse().getOutputStream());
				out = new ServletOutputStream() {
					@Override
					public void write(int b) throws IOException {
						gzip.write(b);
					}

					@Override
					public void write(byte[] b, int off, int len) throws IOException {
						gzip.write(b, off, len);
					}

					@Override
					public boolean isReady() {
						return true;
					}

					@Override
					public void setWriteListener(WriteListener listener) {
					}
				};
			}
			return out;
		}

		@Override
		public PrintWriter getWriter() throws IOException {
			if (null == writer) {
				writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), Charset.forName(getCharacterEncoding())));
			}
			return writer;
		}

		@Override
		public void flushBuffer() throws IOException {
			if (null != writer) {
				writer.flush();
			}
			if (null != gzip) {
				gzip.flush();
			}
		}

		void finish() throws IOException {
			if (null != writer) {
				writer.flush();
			}
			if (null == gzip) {
				getOutputStream();
			}
			gzip.finish();
		}
	}
}
