/*
 * Spring component that plugs the injected ResourceLoader, the prefix and suffix properties and
 * any YamlActionParser beans into the resource search of LoadByResourceActionLoader. Once that
 * search finds a non-blank definition, parseAction reads the action type from the text's shebang
 * line through ShebangUtil. It then hands the unchanged text to the first parser, in list order,
 * whose support method accepts that type.
 */
package com.vellelia.distro.tech.action.base.loaders;

import com.vellelia.distro.tech.action.Action;
import com.vellelia.distro.tech.action.base.loaders.abs.LoadByResourceActionLoader;
import com.vellelia.distro.tech.action.base.loaders.cfg.LoadByResourceConfigurationProperties;
import com.vellelia.distro.tech.action.base.loaders.intf.YamlActionParser;
import com.vellelia.distro.tech.commons.basis.MiscUtil;
import com.vellelia.distro.tech.commons.basis.ShebangUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Component;

@Component
@EnableConfigurationProperties({ LoadByResourceConfigurationProperties.class, })
public class DefaultYamlActionLoader extends LoadByResourceActionLoader {

    private static Logger log = LoggerFactory.getLogger(DefaultYamlActionLoader.class);

    @Autowired
    private ResourceLoader resourceLoader;

    @Autowired
    LoadByResourceConfigurationProperties props;

    // Optional injection: with no YamlActionParser bean this field stays null, which parseAction
    // checks on each call rather than at startup.
    @Autowired(required = false)
    private List<YamlActionParser> parsers;

    @Override
    protected ResourceLoader getResourceLoader() {
        return resourceLoader;
    }

    @Override
    protected LoadByResourceConfigurationProperties getConfiguration() {
        return props;
    }

    @Override
    protected Action parseAction(String actionId, String actionString) {
        MiscUtil.$assert(null == parsers,
                "需要至少配置一个 " + YamlActionParser.class.getName() + " 类型的 Bean");
        log.debug("开始处理 Action(ID={}):\n--------\n{}\n--------", actionId, actionString);
        String type = ShebangUtil.getShebang(actionString);
        MiscUtil.$assert(StringUtils.isBlank(type), "无法获取 Action '" + actionId + "' 的类型");

        // List order decides ties: if two parsers support the same type, only the earlier one in
        // the injected list is used.
        for (YamlActionParser p : parsers) {
            if (p.support(type)) {
                log.info("使用 {} 解析 {} 类型的 Action(ID={}) ...", p.getClass().getName(), type, actionId);
                return p.parse(type, actionString);
            }
        }
        // Reached when no parser accepts the type, for example when the shebang names a type that
        // no parser bean maps.
        log.error("解析 Action(ID={}, type={}) 失败: 没有合适的 {} 实现.", actionId, type,
                YamlActionParser.class.getName());
        MiscUtil.$assert(true, "无法解析 Action (type=" + type + ", ID=" + actionId + ")");
        return null;
    }

}
