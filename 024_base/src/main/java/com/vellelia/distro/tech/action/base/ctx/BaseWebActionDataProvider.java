/*
 * Supplies the raw input for an action from the current HTTP request. It tries, in turn, the
 * request attribute "data", the full request body read as UTF-8 and the request parameter "data".
 * The first non-blank value wins, and an empty string is returned with a warning when all three
 * are blank. get turns the IOException that reading the body can raise into an unchecked exception
 * via MiscUtil.
 */
package com.vellelia.distro.tech.action.base.ctx;

import com.vellelia.distro.tech.action.ctx.ActionDataProvider;
import com.vellelia.distro.tech.commons.basis.MiscUtil;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class BaseWebActionDataProvider implements ActionDataProvider {

    private static Logger log = LoggerFactory.getLogger(BaseWebActionDataProvider.class);

    private static final String PARAM_DATA = "data";

    @Override
    public String get(String actionId) {
        try {
            return _getData(actionId);
        }
        catch (IOException e) {
            throw MiscUtil.toRuntimeException(e);
        }
    }

    private String _getData(String actionId) throws IOException {
        String data = null;
        // Requires a request bound to the current thread by Spring; on any other thread the
        // attributes are null.
        ServletRequestAttributes ra = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        data = (String) ra.getAttribute(PARAM_DATA, ServletRequestAttributes.SCOPE_REQUEST);
        if (StringUtils.isNotBlank(data)) {
            log.debug("Action {} 从 request attribute `{}` 中获取数据: \n--------\n{}\n--------", actionId, PARAM_DATA,
                    data);
            return data;
        }
        HttpServletRequest req = ra.getRequest();
        // The body stream is consumed and closed here, so it can be read only once per request.
        try (InputStream is = req.getInputStream();) {
            data = IOUtils.toString(is, "UTF-8");
        }
        if (StringUtils.isNotBlank(data)) {
            log.debug("Action {} 从 request body 中获取数据: \n--------\n{}\n--------", actionId, data);
            return data;
        }
        data = req.getParameter(PARAM_DATA);
        if (StringUtils.isNotBlank(data)) {
            log.debug("Action {} 从 request parameter `{}` 中获取数据: \n--------\n{}\n--------", actionId, PARAM_DATA,
                    data);
            return data;
        }
        log.warn("Action {} 没有执行数据", actionId);
        return "";
    }

}
