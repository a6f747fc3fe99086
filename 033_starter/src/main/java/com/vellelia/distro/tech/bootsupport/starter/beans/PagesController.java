/*
 * Serves the application's JSP pages from the classpath as static HTML. The root path and the
 * configured main page both return main_pure.jsp, and the configured login page returns login.jsp.
 * Each of them goes through buildJspHtml, which reads the resource, cuts away the JSP header and
 * adds no-cache headers.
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
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class PagesController {

    public static final String YIGO_RESOURCE_LOCATION = "/webapps/yigo/";

    public static final String RESOURCE_MAIN_PURE_JSP = YIGO_RESOURCE_LOCATION +"main_pure.jsp";
    public static final String RESOURCE_LOGIN_JSP = YIGO_RESOURCE_LOCATION +"login.jsp";

    @RequestMapping("/")
    public ResponseEntity<String> welcomeFile() throws ServletException, IOException {
        return buildJspHtml(RESOURCE_MAIN_PURE_JSP);
    }

    @RequestMapping("${yigo2.springboot.LoginFilter.mainpage}")
    public ResponseEntity<String> mainPureJsp() throws ServletException, IOException {
        return buildJspHtml(RESOURCE_MAIN_PURE_JSP);
    }

    @RequestMapping("${yigo2.springboot.LoginFilter.loginpage}")
    public ResponseEntity<String> loginJsp() throws ServletException, IOException {
        return buildJspHtml(RESOURCE_LOGIN_JSP);
    }


    private ResponseEntity<String> buildJspHtml(String jsp) throws IOException {
        String html;
        // The leading slash makes the path absolute on the classpath, under /webapps/yigo/.
        try (InputStream in = PagesController.class.getResourceAsStream(jsp)) {
            html = IOUtils.toString(in, "UTF-8");
        }
        // 去掉 doctype 之前的 JSP 指令部分，按纯 html 返回
        int jspHeaderEnd = html.indexOf("<!doctype html>");
        // The match is case-sensitive. If the exact lowercase marker is absent, indexOf yields -1
        // and substring throws StringIndexOutOfBoundsException.
        html = html.substring(jspHeaderEnd);

        MultiValueMap<String,String> headers = new HttpHeaders();
        // Marks the page no-cache, private and must-revalidate, so shared caches keep no copy and
        // browsers revalidate it before reuse.
        headers.set(HttpHeaders.CACHE_CONTROL, CacheControl.noCache().cachePrivate().mustRevalidate().getHeaderValue());

        ResponseEntity<String> re = new ResponseEntity<>(html, headers, HttpStatus.OK);

        return re;
    }


}
