/*
 * Stand-in (stubs/) for the Yigo platform's GZIPFilter: gzip-compresses the body of the response when
 * the request accepts gzip (Accept-Encoding). "Content-Encoding: gzip" is set when the body is first
 * asked for; lengths set by the handler are dropped (the compressed length is not known beforehand).
 * Answers sent with sendError/sendRedirect before any body, and answers of a request that ends in an
 * exception, go out uncompressed as they are.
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
		GzipResponse wrapped = new GzipResponse((HttpServletResponse) response);
		chain.doFilter(request, wrapped);
		wrapped.finish();
	}

	private static class GzipResponse extends HttpServletResponseWrapper {
		private GZIPOutputStream gzip;
		private ServletOutputStream out;
		private PrintWriter writer;
		/** sendError / sendRedirect before any body: the answer goes out as it is */
		private boolean plain;

		GzipResponse(HttpServletResponse response) {
			super(response);
		}

		private boolean compressing() {
			return !plain;
		}

		private static boolean isLength(String name) {
			return "Content-Length".equalsIgnoreCase(name);
		}

		@Override
		public void setContentLength(int len) {
			if (!compressing()) {
				super.setContentLength(len);
			}
		}

		@Override
		public void setContentLengthLong(long len) {
			if (!compressing()) {
				super.setContentLengthLong(len);
			}
		}

		@Override
		public void setHeader(String name, String value) {
			if (!compressing() || !isLength(name)) {
				super.setHeader(name, value);
			}
		}

		@Override
		public void addHeader(String name, String value) {
			if (!compressing() || !isLength(name)) {
				super.addHeader(name, value);
			}
		}

		@Override
		public void setIntHeader(String name, int value) {
			if (!compressing() || !isLength(name)) {
				super.setIntHeader(name, value);
			}
		}

		@Override
		public void addIntHeader(String name, int value) {
			if (!compressing() || !isLength(name)) {
				super.addIntHeader(name, value);
			}
		}

		@Override
		public void sendError(int sc) throws IOException {
			plainIfNoBody();
			super.sendError(sc);
		}

		@Override
		public void sendError(int sc, String msg) throws IOException {
			plainIfNoBody();
			super.sendError(sc, msg);
		}

		@Override
		public void sendRedirect(String location) throws IOException {
			plainIfNoBody();
			super.sendRedirect(location);
		}

		private void plainIfNoBody() {
			if (null == gzip) {
				plain = true;
			}
		}

		@Override
		public void reset() {
			super.reset();
			gzip = null;
			out = null;
			writer = null;
		}

		@Override
		public void resetBuffer() {
			super.resetBuffer();
			gzip = null;
			out = null;
			writer = null;
		}

		@Override
		public ServletOutputStream getOutputStream() throws IOException {
			if (!compressing()) {
				return super.getOutputStream();
			}
			if (null == out) {
				super.setHeader("Content-Encoding", "gzip");
				super.addHeader("Vary", "Accept-Encoding");
				gzip = new GZIPOutputStream(getResponse().getOutputStream());
				GZIPOutputStream target = gzip;
				out = new ServletOutputStream() {
					@Override
					public void write(int b) throws IOException {
						target.write(b);
					}

					@Override
					public void write(byte[] b, int off, int len) throws IOException {
						target.write(b, off, len);
					}

					@Override
					public void flush() throws IOException {
						target.flush();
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
			if (!compressing()) {
				return super.getWriter();
			}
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
			super.flushBuffer();
		}

		/**
		 * Ends the compressed body (nothing to do when no body was written or it went out plain).
		 */
		void finish() throws IOException {
			if (null != writer) {
				writer.flush();
			}
			if (null != gzip && compressing()) {
				gzip.finish();
			}
		}
	}
}
