package com.vellelia.distro.tech.action;

/**
 * 动作加载器
 */
public interface ActionLoader {

    /**
     * 加载文本为动作
     */
    Action load(String text);

}
