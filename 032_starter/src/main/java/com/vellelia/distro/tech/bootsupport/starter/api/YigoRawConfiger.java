/*
 * Defines one callback that receives a ConfigerContext so it can prepare configuration.
 */
package com.vellelia.distro.tech.bootsupport.starter.api;

import com.vellelia.distro.tech.bootsupport.starter.api.ctx.ConfigerContext;

/**
 * PROP 文件预定义
 * 作用:   扩展后期参与用户的配置准备
 */
public interface YigoRawConfiger {

	void prepare(ConfigerContext context);
	
}
