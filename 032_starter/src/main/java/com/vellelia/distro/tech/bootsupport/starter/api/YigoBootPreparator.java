package com.vellelia.distro.tech.bootsupport.starter.api;

import com.vellelia.distro.tech.bootsupport.starter.utils.YigoPropPreparationHelper;

/**
 * 配置信息预处理器，可用来自定义预处理嵌入式模式配置信息
 */
public interface YigoBootPreparator {
    /**
     * 预处理
     *
     * @param preparationResult 配置预处理结果
     */
    void prepare(YigoPropPreparationHelper.PrepareResult preparationResult);
}
