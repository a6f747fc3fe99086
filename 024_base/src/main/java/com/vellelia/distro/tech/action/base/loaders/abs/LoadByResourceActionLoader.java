/*
 * Finds an action definition by building candidate resource paths from the action id and the
 * configured prefixes and suffixes. Each candidate is read through the subclass's ResourceLoader,
 * and the first non-blank text goes to the subclass's parseAction. The id becomes a slash path,
 * prefixes lose trailing slashes and suffixes gain a leading dot, so the three parts join without
 * doubled or missing separators.
 */
package com.vellelia.distro.tech.action.base.loaders.abs;

import com.vellelia.distro.tech.action.Action;
import com.vellelia.distro.tech.action.ActionLoader;
import com.vellelia.distro.tech.action.base.loaders.cfg.LoadByResourceConfigurationProperties;
import com.vellelia.distro.tech.commons.basis.MiscUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

public abstract class LoadByResourceActionLoader implements ActionLoader {

    private static Logger log = LoggerFactory.getLogger(LoadByResourceActionLoader.class);

    protected abstract ResourceLoader getResourceLoader();

    protected abstract LoadByResourceConfigurationProperties getConfiguration();

    protected abstract Action parseAction(String actionId, String actionString);

    @Override
    public Action load(String actionId) {
        List<String> prefixes = getPrefixes();
        List<String> suffixes = getSuffixes();
        String actionPath = actionId2Path(actionId);

        ResourceLoader rl = getResourceLoader();

        // Prefixes form the outer loop, so prefix order outranks suffix order. With prefixes
        // [classpath:/a, file:/b] and suffixes [.yaml, .yml], id x.y tries classpath:/a/x/y.yaml,
        // then classpath:/a/x/y.yml, then file:/b/x/y.yaml.
        for (String prefix : prefixes) {
            for (String suffix : suffixes) {
                String resourcePath = prefix + actionPath + suffix;
                String actionStr = resource2String(rl, resourcePath);
                // A blank file counts as missing, so the search moves on to the next candidate
                // instead of parsing empty text.
                if (StringUtils.isNotBlank(actionStr)) {
                    log.info("从资源 '{}' 加载 Action(ID={}) 成功.", resourcePath, actionId);
                    return parseAction(actionId, actionStr);
                }
            }
        }
        log.error("加载 Action(ID={}) 失败: prefixes={}, suffixes={}", actionId, prefixes, suffixes);
        MiscUtil.$assert(true, "找不到 Action '" + actionId + "' 对应的定义文件");
        return null;
    }

    private String resource2String(ResourceLoader rl, String location) {
        Resource res = rl.getResource(location);
        try {
            // A missing resource gives null rather than an error; read failures are wrapped as
            // unchecked exceptions below.
            if (!res.exists()) {
                return null;
            }
            try (InputStream is = res.getInputStream();) {
                String text = IOUtils.toString(is, "UTF-8");
                return text;
            }
        }
        catch (Exception ex) {
            throw MiscUtil.toRuntimeException(ex);
        }
    }

    // Turns a dotted action id into a resource path, e.g. "a.b.c" -> "/a/b/c"
    private String actionId2Path(String actionId) {
        if (StringUtils.isBlank(actionId))
            return null;

        while (actionId.startsWith("."))
            actionId = actionId.substring(1);

        while (actionId.endsWith("."))
            actionId = actionId.substring(0, actionId.length() - 1);

        // Collapses dot runs until none remain; leading dots are already gone, so a match can't
        // start at index 0. Example: "..a...b." becomes "a...b", then "a..b", then "a.b", giving
        // "/a/b".
        while (actionId.indexOf("..") > 0)
            actionId = actionId.replace("..", ".");

        // An id made only of dots is blank after stripping.
        if (StringUtils.isBlank(actionId))
            return null;

        return "/" + actionId.replace('.', '/');
    }

    private List<String> getPrefixes() {
        List<String> result = new ArrayList<String>();
        List<String> prefixes = getConfiguration().getPrefixes();
        if (null != prefixes) {
            for (String prefix : prefixes) {
                if (StringUtils.isNotBlank(prefix)) {
                    prefix = prefix.trim();
                    // Trailing slashes are dropped because the action path already starts with
                    // one, e.g. "classpath:/actions//" becomes "classpath:/actions".
                    while (prefix.endsWith("/"))
                        prefix = prefix.substring(0, prefix.length() - 1);
                    result.add(prefix);
                }
            }
        }
        return result;
    }

    private List<String> getSuffixes() {
        List<String> result = new ArrayList<String>();

        List<String> suffixes = getConfiguration().getSuffixes();
        if (null != suffixes) {
            for (String suffix : suffixes) {
                // "yml" becomes ".yml", while a blank entry is kept as an empty suffix, so the
                // bare path without an extension is also tried.
                if (StringUtils.isNotBlank(suffix)) {
                    suffix = suffix.trim();
                    if (!suffix.startsWith("."))
                        suffix = "." + suffix;
                }
                else {
                    suffix = "";
                }
                result.add(suffix);
            }
        }

        return result;
    }

}
