/*
 * Exposes named string values to actions through one lookup by name.
 */
package com.vellelia.distro.tech.action.ctx;

public interface ActionDataProvider {

    /**
     * 从动作上下文中获取变量
     */
    String get(String name);

}
