/*
 * Builds a dispatcher for a service key, given a map of cached objects.
 */
package com.vellelia.distro.tech.yigocompatibility;

import com.vellelia.distro.tech.yigocompatibility.shadow.com.vellelia.yigo.mid.server.dispatcher.IServiceDispatcherShadow;

import java.util.Map;

public interface IServiceDispatcherProvider {
    IServiceDispatcherShadow build(String serviceKey, Map<String, Object> cache);
}
