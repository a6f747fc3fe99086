/*
 * Gates each request on the Yigo instance status from YigoInstanceManager. A request passes only
 * when its servlet path matches a configured independent pattern or the status is READY. When it
 * is held back, configured PC or mobile page paths are forwarded to their waiting pages, and every
 * other path gets a 500 JSON error whose message is looked up with a locale taken from the
 * "locale" cookie. Independent-pattern results are stored per path in a static map, so the
 * wildcard scan runs once for each distinct path.
 */
package com.vellelia.distro.tech.bootsupport.starter.filter;

import com.vellelia.distro.tech.bootsupport.starter.config.YigoInstanceReadyConfig;
import com.vellelia.distro.tech.bootsupport.starter.i18n.StringTable;
import com.vellelia.distro.tech.bootsupport.starter.runtime.YigoInstanceManager;
import com.vellelia.distro.tech.bootsupport.starter.runtime.model.InstanceStatus;
import com.vellelia.distro.tech.bootsupport.starter.utils.ServletUtil;
import com.vellelia.yigo.common.i18n.DefaultLocale;
import com.vellelia.yigo.common.i18n.ILocale;
import com.vellelia.yigo.common.util.SimpleStringFormat;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jodd.util.Wildcard;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YigoInstanceReadyFilter implements Filter {

    private static Logger logger = LoggerFactory.getLogger(YigoInstanceReadyFilter.class);

    private final String pcWaitingPage;

    private final String mobileWaitingPage;

    private final YigoInstanceManager yigoInstanceManager;

    private final YigoInstanceReadyConfig yigoInstanceReadyConfig;

    /**
     * Static, so every filter instance shares it and it is filled from whichever instance's config
     * first sees a path. Entries are never removed, so it keeps one Boolean for each distinct
     * servlet path seen.
     */
    private static final Map<String, Boolean> independUrlsCache = new ConcurrentHashMap<>();

    public YigoInstanceReadyFilter(YigoInstanceManager yigoInstanceManager, String pcWaitingPage, String mobileWaitingPage, YigoInstanceReadyConfig yigoInstanceReadyConfig) {
        this.yigoInstanceManager = yigoInstanceManager;
        this.pcWaitingPage = pcWaitingPage;
        this.mobileWaitingPage = mobileWaitingPage;
        this.yigoInstanceReadyConfig = yigoInstanceReadyConfig;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        HttpServletRequest httpReq = ((HttpServletRequest) request);
        HttpServletResponse httpResp = ((HttpServletResponse) response);
        String url = httpReq.getServletPath();

        ILocale locale = getLocaleByCookie(httpReq);

        boolean isIndependUrl = isIndependUrl(url);
        // 非独立的请求需要判断 Yigo 的状态
        if (!isIndependUrl) {
            // The status is read fresh on every request, so requests start passing as soon as the
            // manager reports READY.
            InstanceStatus is = yigoInstanceManager.getInstanceStatus();
            if (!is.getStatus().equals(InstanceStatus.Status.READY)) {
                // Page lists are matched by exact servlet path, not by wildcard. The PC list is
                // checked first, so a path in both lists gets the PC waiting page.
                if (yigoInstanceReadyConfig.getAppPcPageUrls().contains(url)) {
                    httpReq.getRequestDispatcher(this.pcWaitingPage).forward(request, response);
                } else if (yigoInstanceReadyConfig.getAppMobilePageUrls().contains(url)) {
                    httpReq.getRequestDispatcher(this.mobileWaitingPage).forward(request, response);
                } else {
                    // ERROR and UNAVALIABLE put the instance's message into both the log and the
                    // response text; any other non-READY status reports only the status.
                    if (is.getStatus().equals(InstanceStatus.Status.ERROR) ||
                            is.getStatus().equals(InstanceStatus.Status.UNAVALIABLE)) {
                        logger.error("Yigo 应用目前处于{}状态, 原因:'{}', '{}' 请求将直接返回 500", is.getStatus(),
                                is.getMessage(), ServletUtil.getFullServletPath(httpReq));
                        String errMsg = SimpleStringFormat.format(StringTable.getString(locale, "YigoBoot", "YigoUnavaliableStatusMsg"), is.getStatus(), is.getMessage() );
                        sendError(httpResp, "-1",errMsg );
                    } else {
                        logger.warn("Yigo 应用未初始化完成,状态:{}, '{}' 请求将直接返回 500",
                                is.getStatus(), ServletUtil.getFullServletPath(httpReq));
                        String errMsg = SimpleStringFormat.format(StringTable.getString(locale, "YigoBoot", "YigoUnreadyStatusMsg"), is.getStatus() );
                        sendError(httpResp, "-1",errMsg );
                    }
                }
                // Returning here keeps the chain from running after a forward or an error body has
                // been written.
                return;
            }
        }
        chain.doFilter(request, response);
    }

    /**
     * Uses the first cookie named "locale" and splits it at the first dash: "zh-CN" gives language
     * "zh" and country "CN", while "en-US-x" gives "en" and "US-x". It returns null when there are
     * no cookies, no such cookie, or no dash, and doFilter passes that null on to StringTable
     * unchanged.
     */
    private ILocale getLocaleByCookie(HttpServletRequest httpReq){
        Cookie[] cookies = httpReq.getCookies();
        if(null != cookies){
            for(Cookie cookie : cookies){
                if(cookie.getName().equals("locale")){
                    String localeDataStr = cookie.getValue();
                    int pos = localeDataStr.indexOf("-");
                    if (pos < 0) {
                        return null;
                    }
                    String language = localeDataStr.substring(0, pos);
                    String country = localeDataStr.substring(pos + 1);
                    ILocale locale = new DefaultLocale(language, country);

                    return locale;
                }
            }
        }

        return null;
    }

    /**
     * 将错误信息以 JSON 的方式传输到客户端
     * <pre>
     * {
     *     error_info:  错误信息
     *     error_code: 错误代码
     * }
     * </pre>
     *
     * @param httpResp httpResp
     * @throws IOException IOException
     */
    private void sendError(HttpServletResponse httpResp, String errCode, String errMsg) throws IOException {
        JSONObject json = new JSONObject();
        json.put("error_info", errMsg);
        json.put("error_code", errCode);
        httpResp.setCharacterEncoding("UTF-8");
        httpResp.setContentType("application/json;charset=UTF-8");
        // Status 500 is set whatever errCode is, and doFilter always passes "-1", so the code only
        // appears in the JSON body.
        httpResp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        httpResp.getWriter().write(json.toString());
    }

    private boolean isIndependUrl(String url) {
        boolean result = independUrlsCache.computeIfAbsent(url, (testUrl) -> {
            List<String> indepUrls = yigoInstanceReadyConfig.getYigoIndepUrls();
            if (null != indepUrls && indepUrls.size() > 0) {
                for (String urlPattern : indepUrls) {
                    if (Wildcard.match(testUrl, urlPattern)) {
                        return true;
                    }
                }
            }
            return false;
        });
        return result;
    }

}
