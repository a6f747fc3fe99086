/*
 * Stand-in (stubs/) for the Yigo platform's IFilterMatcher: the service filters for a service id.
 */
package com.vellelia.yes.mid.service.filter;

import com.vellelia.yigo.mid.service.IServiceFilter;

import java.util.List;
import java.util.Map;

public interface IFilterMatcher {

	public List<IServiceFilter> find(String serviceId, Map<String, Object> args) throws Throwable;
}
