package com.vellelia.distro.tech.yigosupport.extension.intf;

import com.vellelia.yigo.mid.service.IServiceFilter;

/**
 * <p>请实现此接口并由SPI发现的方式提供Service运行前后的过滤逻辑</p>
 */
public interface IExtServiceFilterProvider {
	/**
	 * SPI获取方式. 无需写入到meta-inf中
	 * 
	 * @return 实现的ServiceFilter.
	 */
	IServiceFilter getFilter();
}
