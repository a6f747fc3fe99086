package com.vellelia.distro.tech.yigosupport.extension.intf;

/**
 * 模块缓存清除器. 通过SPI发现的方式提供缓存清楚事件, 其被回调时须排除Yigo本身与自己的依赖Jar包中的缓存(?), 并清楚其拥有的应用逻辑缓存
 */
public interface IModuleCacheClearer {

	/**
	 * 清除模块缓存
	 */
	void clear() throws Throwable;

}
