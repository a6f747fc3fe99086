package com.vellelia.distro.tech.action.base.loaders.intf;

import com.vellelia.distro.tech.action.Action;

/**
 * YAML 格式 Action 构建器
 *
 */
public interface YamlActionParser {

    /**
     * 是否支持该类型 Action
     *
     * @param type Action 类型
     * @return 是否支持
     */
    boolean support(String type);

    /**
     * 解析 Action 元数据到 Action 实现对象.
     *
     * @param type     Action 类型
     * @param metaInfo Action 元数据
     * @return Action 实现对象
     */
    Action parse(String type, String metaInfo);

}
