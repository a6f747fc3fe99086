/*
 * Serves the PC home page wx_cp_main_pure.page by reading a JSP from the classpath and returning
 * its markup as static HTML that browsers must revalidate before reuse.
 */
package com.vellelia.distro.prod.wechat.cp.controller;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;

import org.apache.commons.io.IOUtils;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class WxCpPagesController {
	@RequestMapping("/wx_cp_main_pure.page")
	public ResponseEntity<String> wxCpMainPureJsp()
			throws ServletException, IOException {
        return this.buildJspHtml("/webapps/yigo/wx_cp_main_pure.jsp");
	}
	
	// 读取 jsp 资源并去掉 doctype 之前的 jsp 头部,作为静态 html 返回
	private ResponseEntity<String> buildJspHtml(String jsp) throws IOException {
		String html;
		try (InputStream in = WxCpPagesController.class.getResourceAsStream(jsp)) {
			html = IOUtils.toString(in, "UTF-8");
		}
		// The search is case-sensitive and the marker itself is kept. If the file lacks that exact
		// lowercase marker, indexOf returns -1 and substring throws
		// StringIndexOutOfBoundsException.
		int jspHeaderEnd = html.indexOf("<!doctype html>");
		html = html.substring(jspHeaderEnd);
        MultiValueMap<String, String> headers = new HttpHeaders();
        // no-cache, private and must-revalidate stop shared caches from storing the page.
        headers.set("Cache-Control",
                CacheControl.noCache().cachePrivate().mustRevalidate().getHeaderValue());
		ResponseEntity<String> re = new ResponseEntity<String>(html, headers, HttpStatus.OK);
		return re;
	}
}
