/*
 * Stand-in (stubs/) for the Yigo platform's ServiceFilterFactory. setMatcher adds a matcher (several
 * parts register one each); create gives one filter that runs the filters of every matcher, in rising
 * getOrder(): checkSecurity and preProcess in that order, postProcess, errorProcess and finalProcess
 * in the reverse order; every finalProcess runs even if one fails.
 */
package com.vellelia.yes.mid.service.filter;

import com.vellelia.yigo.mid.base.IServiceContext;
import com.vellelia.yigo.mid.service.IServiceFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceFilterFactory {
	private static final Logger log = LoggerFactory.getLogger(ServiceFilterFactory.class);
	private static final ServiceFilterFactory INSTANCE = new ServiceFilterFactory();

	private final List<IFilterMatcher> matchers = new CopyOnWriteArrayList<>();

	public static ServiceFilterFactory getInstance() {
		return INSTANCE;
	}

	public void setMatcher(IFilterMatcher matcher) {
		matchers.add(matcher);
	}

	/**
	 * Drops every matcher (a platform restart registers them afresh).
	 */
	public void reset() {
		matchers.clear();
	}

	public IServiceFilter create(String serviceId, Map<String, Object> args) throws Throwable {
		List<IServiceFilter> filters = new ArrayList<>();
		for (IFilterMatcher m : matchers) {
			List<IServiceFilter> found = m.find(serviceId, args);
			if (null != found) {
				for (IServiceFilter f : found) {
					if (null != f) {
						filters.add(f);
					}
				}
			}
		}
		filters.sort(Comparator.comparingInt(IServiceFilter::getOrder));
		List<IServiceFilter> reversed = new ArrayList<>(filters);
		Collections.reverse(reversed);
		return new IServiceFilter() {
			@Override
			public void checkSecurity(IServiceContext context, Map<String, Object> a) throws Throwable {
				for (IServiceFilter f : filters) {
					f.checkSecurity(context, a);
				}
			}

			@Override
			public void preProcess(IServiceContext context, Map<String, Object> a) throws Throwable {
				for (IServiceFilter f : filters) {
					f.preProcess(context, a);
				}
			}

			@Override
			public void postProcess(IServiceContext context, Map<String, Object> a) throws Throwable {
				for (IServiceFilter f : reversed) {
					f.postProcess(context, a);
				}
			}

			@Override
			public void errorProcess(IServiceContext context, Map<String, Object> a, Throwable ex) throws Throwable {
				for (IServiceFilter f : reversed) {
					f.errorProcess(context, a, ex);
				}
			}

			@Override
			public void finalProcess(IServiceContext context, Map<String, Object> a) throws Throwable {
				for (IServiceFilter f : reversed) {
					try {
						f.finalProcess(context, a);
					} catch (Throwable e) {
						log.error("服务过滤器 finalProcess 出错: " + f.getClass().getName(), e);
					}
				}
			}
		};
	}
}
