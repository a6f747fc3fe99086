/*
 * Stand-in (stubs/) for the Yigo platform's ServiceDispatcherFactory: the matchers asked, in the order
 * set, for the dispatcher of every call /servlet gets; with none found the call runs here.
 */
package com.vellelia.yes.mid.server.dispatcher;

import com.vellelia.yigo.mid.server.dispatcher.IServiceDispatcher;
import com.vellelia.yigo.mid.server.dispatcher.IServiceMatcher;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServiceDispatcherFactory {
	private static final ServiceDispatcherFactory INSTANCE = new ServiceDispatcherFactory();

	private final List<IServiceMatcher> matchers = new CopyOnWriteArrayList<>();

	public static ServiceDispatcherFactory getInstance() {
		return INSTANCE;
	}

	public void setServiceMatcher(IServiceMatcher matcher) {
		matchers.add(matcher);
	}

	public IServiceDispatcher find(String serviceID, Map<String, Object> args) throws Throwable {
		for (IServiceMatcher m : matchers) {
			IServiceDispatcher d = m.find(serviceID, args);
			if (null != d) {
				return d;
			}
		}
		return null;
	}
}
