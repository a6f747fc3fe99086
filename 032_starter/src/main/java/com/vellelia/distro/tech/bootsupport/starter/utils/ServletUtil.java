/*
 * Rebuilds a request's path under the servlet by joining the servlet path with the path info,
 * which is appended only when it contains non-blank text.
 */
package com.vellelia.distro.tech.bootsupport.starter.utils;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public class ServletUtil {
    public static String getFullServletPath(HttpServletRequest request) {
        String result = request.getServletPath();
        // For example, "/app" with "/a/b" gives "/app/a/b", while a null or whitespace path info
        // leaves just "/app".
        if (StringUtils.isNotBlank(request.getPathInfo())) {
            result += request.getPathInfo();
        }

        return result;
    }
}
