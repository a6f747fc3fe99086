package com.vellelia.distro.tech.bootsupport.yigoaction.session;

/**
 * 从 client request 和 session 中找到 yigo session 的方法不同项目有不同的规则.
 * 因此需要通过 YigoSessionProvider 将相关规则与引申出的方法隔离.
 */
public interface YigoSessionProvider {

	/**
	 * 从 client request, 或者从 session 中找到当前执行关联的 yigo client id.
	 */
	public String getSessionClientID();

}
