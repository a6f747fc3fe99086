/*
 * Serves bundled JSP files as plain HTML strings. Each route reads a classpath resource as UTF-8,
 * cuts off the text before the doctype marker, and returns the rest with status 200 and no-cache
 * headers. The root path and the configured main-page route return the same file.
 */
package com.vellelia.distro.tech.bootsupport.starter.beans;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;

import org.apache.commons.io.IOUtils;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class PagesController {

	// 访问 Yigo 自带的 jsp 文件
	public static final String YIGO_RESOURCE_LOCATION = "/webapps/yigo/";
	public static final String RESOURCE_MAIN_PURE_JSP = YIGO_RESOURCE_LOCATION + "main_pure.jsp";
	public static final String RESOURCE_LOGIN_JSP = YIGO_RESOURCE_LOCATION + "login.jsp";

	// 主页：打开欢迎首页
	@RequestMapping("/")
	public ResponseEntity<String> welcomeFile() throws ServletException, IOException {
		return this.buildJspHtml(RESOURCE_MAIN_PURE_JSP);
	}

	// 主菜单页：打开主菜单
	@RequestMapping("${yigo.springboot.LoginFilter.mainpage}")
	public ResponseEntity<String> mainPureJsp() throws ServletException, IOException {
		return this.buildJspHtml(RESOURCE_MAIN_PURE_JSP);
	}

	// 登入页：打开登入页
	@RequestMapping("${yigo.springboot.LoginFilter.loginpage}")
	public ResponseEntity<String> loginJsp() throws ServletException, IOException {
		return this.buildJspHtml(RESOURCE_LOGIN_JSP);
	}

	private ResponseEntity<String> buildJspHtml(String jsp) throws IOException {
		String html;
		// The leading slash makes getResourceAsStream look from the classpath root, not from this
		// class's package.
		try (InputStream in = PagesController.class.getResourceAsStream(jsp)) {
			html = IOUtils.toString(in, "UTF-8");
		}
		// The file's raw text is returned without being run as a JSP, so everything before the
		// first lowercase doctype is dropped. If the marker is missing, indexOf gives -1 and
		// substring throws StringIndexOutOfBoundsException.
		int jspHeaderEnd = html.indexOf("<!doctype html>");
		html = html.substring(jspHeaderEnd);

		HttpHeaders headers = new HttpHeaders();
		// The header value is "no-cache, private, must-revalidate", so caches must recheck each
		// page load.
		headers.set(HttpHeaders.CACHE_CONTROL, CacheControl.noCache().cachePrivate().mustRevalidate().getHeaderValue());
		ResponseEntity<String> response = new ResponseEntity<>(html, headers, HttpStatus.OK);
		return response;
	}

}
