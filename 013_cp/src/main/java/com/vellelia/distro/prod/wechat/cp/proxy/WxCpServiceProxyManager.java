/*
 * Finds the WeChat Work service for an application id. It asks each IWxCpServiceProxy provider
 * found through ServiceLoader, in the order DependencySortCore gives, and returns the first
 * non-null answer. The providers are loaded on first use and cached in a static volatile list.
 */
package com.vellelia.distro.prod.wechat.cp.proxy;

import com.vellelia.distro.prod.wechat.cp.intf.IWxCpServiceProxy;
import com.vellelia.distro.tech.commons.basis.dependency.DependencySortCore;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ServiceLoader;

import me.chanjar.weixin.cp.api.WxCpService;

/**
 * 加载并排序企业微信服务代理, 按应用Id取得具体的微信服务接口.
 */
public class WxCpServiceProxyManager {

    private static volatile List<IWxCpServiceProxy> serviceProxyList = new LinkedList<>();

    public static WxCpService getService(Integer appId) {
        List<IWxCpServiceProxy> proxies = serviceProxyList;
        // An empty list means the providers are not loaded yet. If no provider is installed,
        // loading runs again on every call.
        if (proxies.isEmpty()) {
            List<IWxCpServiceProxy> loaded = new LinkedList<>();
            ServiceLoader<IWxCpServiceProxy> serviceLoader = ServiceLoader.load(IWxCpServiceProxy.class);
            Iterator<IWxCpServiceProxy> it = serviceLoader.iterator();
            while (it.hasNext()) {
                loaded.add(it.next());
            }
            DependencySortCore.sort(loaded);
            // The list is sorted while still local and then published in one assignment, so other
            // threads see either the old empty list or the full sorted one.
            serviceProxyList = loaded;
            proxies = loaded;
        }

        for (IWxCpServiceProxy proxy : proxies) {
            WxCpService service = proxy.getService(appId);
            if (null != service) {
                return service;
            }
        }

        // Reached when no proxy knows the id, so callers must handle null.
        return null;
    }
}
