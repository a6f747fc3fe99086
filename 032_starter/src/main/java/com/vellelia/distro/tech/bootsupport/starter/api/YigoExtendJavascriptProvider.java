package com.vellelia.distro.tech.bootsupport.starter.api;

import java.util.List;

import org.springframework.core.io.Resource;

/**
 * Yigo 扩展 Javascript 资源提供者
 */
public interface YigoExtendJavascriptProvider {

    /**
     * 获取相关的 JS 资源
     *
     * @return 相关的 JS 资源
     */
    List<Resource> getResources();
}
