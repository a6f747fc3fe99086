/*
 * When providers are present, the rest of the chain writes the original script into a content
 * cache, and the cached body is then replaced by each provider resource followed by the original,
 * each wrapped in its own function scope. A request wrapper hides Accept-Encoding from downstream.
 * A response wrapper records status calls instead of passing them on, so a failed original can be
 * detected and left out. With no providers, the request passes through untouched.
 */
package com.vellelia.distro.tech.bootsupport.starter.filter;

import com.vellelia.distro.tech.bootsupport.starter.api.YigoExtendJavascriptProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import jodd.util.Base64;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.web.util.ContentCachingResponseWrapper;

/**
 * {@link YigoProjectExtendJSFilter} 处理对 'yigo/project/extend.js' 的访问,
 * 先拼接各 {@link YigoExtendJavascriptProvider} 提供的脚本, 再附加原生的 'extend.js'
 * (原生请求失败时忽略原生部分)后返回。
 */
public class YigoProjectExtendJSFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(YigoProjectExtendJSFilter.class);

    /**
     * May be null; doFilter treats null and empty alike and skips composition.
     */
    private final List<YigoExtendJavascriptProvider> providers;

    public YigoProjectExtendJSFilter(List<YigoExtendJavascriptProvider> providers) {
        this.providers = providers;
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
        if (null != providers && !providers.isEmpty()) {
            // The caching wrapper holds everything downstream writes so it can be read and then
            // discarded; the outer wrapper sits on top so that status calls from downstream stop
            // there.
            PatchTo200StatusContentResponseWrapper response = new PatchTo200StatusContentResponseWrapper(
                    new ContentCachingResponseWrapper((HttpServletResponse) resp)
            );
            IgnoreAcceptEncodingServletRequestWrapper request = new IgnoreAcceptEncodingServletRequestWrapper((HttpServletRequest) req);

            response.setCharacterEncoding("UTF-8");
            response.setContentType("application/x-javascript;charset=UTF-8");
            // These three headers are set up front so clients fetch the composed script again on
            // each request instead of keeping a copy.
            response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
            response.setHeader("Pragma", "no-cache");
            response.setDateHeader("Expires", 0);
            chain.doFilter(request, response);

            String originalJS;
            // Success is judged by the recorded status, or by the caching wrapper's status if
            // downstream never set one. For example, a sendError(404) leaves originalJS empty, yet
            // the provider scripts are still written.
            if (response.getRealStatus() == 200) {
                originalJS = new String(response.getContentAsByteArray(), "utf-8");
            } else {
                logger.warn("请求系统原生extend.js失败, 原生extend.js将被忽略。");
                originalJS = "";
            }
            // Drops the cached original body so output starts with the provider scripts; the
            // original text was already copied into originalJS.
            response.resetBuffer();
            String js = buildExtendJS();
            PrintWriter printWriter = response.getWriter();
            printWriter.write(js);
            printWriter.write(System.lineSeparator());
            printWriter.write(System.lineSeparator());
            printWriter.write(wrapOriginalJS(originalJS));
            // Nothing written into the cache reaches the client until this call copies the
            // rewritten body to the real response.
            response.copyBodyToResponse();
        } else {
            chain.doFilter(req, resp);
        }
    }

    /**
     * Wraps the original in an immediately invoked function so its top-level var and function
     * declarations stay local and cannot clash with provider scripts; an empty original yields an
     * empty function.
     */
    private String wrapOriginalJS(String originalJS) {

        return new StringBuilder(
                "/** \n * Build from static resource: yigo/project/extend.js\n * Created by: " + getClass().getSimpleName() + "(" + Base64.encodeToString(getClass().getName()) + ") \n */")
                .append("\n")
                .append("(function(){\n").append(originalJS).append("\n})();").toString();
    }

    /**
     * Starts with a header naming this class, then adds one block per resource in provider order.
     * Each block has a header with the file name and the Base64 of its URL, plus the script in its
     * own function scope, and blocks are joined by a blank line. Providers with null or empty
     * resource lists are skipped. An IOException from any resource ends the whole request with
     * that exception.
     */
    private String buildExtendJS() throws IOException {

        List<String> parts = new ArrayList<>();
        parts.add("/** \n * Created by: " + getClass().getSimpleName() + "(" + Base64.encodeToString(getClass().getName()) + ") \n */");
        for (YigoExtendJavascriptProvider p : providers) {
            List<Resource> resources = p.getResources();
            if (resources == null || resources.isEmpty()) {
                continue;
            }
            for (Resource r : resources) {
                String head = "/** \n * " + r.getFilename() + "(" + Base64.encodeToString(r.getURL().toString()) + ")\n */";
                // try-with-resources closes each stream even when reading fails.
                try (InputStream is = r.getInputStream()) {
                    String js = IOUtils.toString(is, "UTF-8");
                    parts.add(
                            new StringBuilder(head)
                                    .append('\n')
                                    .append("(function(){\n").append(js).append("\n})();")
                                    .toString()
                    );
                }
            }
        }
        return StringUtils.join(parts, "\n\n");
    }

    /**
     * Only getHeader is overridden, so getHeaders and getHeaderNames still report the client's
     * Accept-Encoding value.
     */
    static class IgnoreAcceptEncodingServletRequestWrapper extends HttpServletRequestWrapper {
        public IgnoreAcceptEncodingServletRequestWrapper(HttpServletRequest request) {
            super(request);
        }

        @Override
        public String getHeader(String name) {
            // The name is matched without regard to case.
            if ("accept-encoding".equalsIgnoreCase(name)) {
                // 屏蔽 accept-encoding, 使原生 extend.js 以未压缩的文本返回, 便于拼接
                return null;
            }
            return super.getHeader(name);
        }
    }

    /**
     * Makes downstream see a successful response: getStatus always answers 200, while setStatus
     * and both sendError forms only record the code. So they never reach the cached response, and
     * sendError does not commit it.
     */
    static class PatchTo200StatusContentResponseWrapper extends HttpServletResponseWrapper {

        private final ContentCachingResponseWrapper responseWrapper;

        /**
         * -1 means no status was recorded; getRealStatus then falls back to the caching wrapper's
         * own status.
         */
        private int realStatus = -1;

        public PatchTo200StatusContentResponseWrapper(ContentCachingResponseWrapper response) {
            super(response);
            this.responseWrapper = response;
        }

        @Override
        public int getStatus() {
            return HttpServletResponse.SC_OK;
        }

        @Override
        public void sendError(int sc) {
            this.realStatus = sc;
        }

        @Override
        public void sendError(int sc, String msg) {
            this.realStatus = sc;
        }

        @Override
        public void setStatus(int sc) {
            this.realStatus = sc;
        }

        public int getRealStatus() {
            return realStatus == -1 ? responseWrapper.getStatus() : realStatus;
        }

        /**
         * This and copyBodyToResponse delegate to the caching wrapper, because the base wrapper
         * type does not expose these methods.
         */
        public byte[] getContentAsByteArray() {
            return responseWrapper.getContentAsByteArray();
        }

        public void copyBodyToResponse() throws IOException {
            responseWrapper.copyBodyToResponse();
        }
    }

}
