// Stand-in for the Yigo platform's MidProcessFlowHandler: keeps every process factory registered for a service
// ("SaveData", "DeleteData") and phase ("Pre", "Post"), and runs them in registration order around that service.
package com.vellelia.yes.mid.service;

import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.service.IServiceProcessFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MidProcessFlowHandler {

	private static final Map<String, List<IServiceProcessFactory>> FACTORIES = new ConcurrentHashMap<String, List<IServiceProcessFactory>>();

	public static void addProcessFactory(String service, String phase, IServiceProcessFactory factory) {
		FACTORIES.computeIfAbsent(service + "/" + phase, k -> new CopyOnWriteArrayList<IServiceProcessFactory>()).add(factory);
	}

	/** Forgets every registration (a platform restart starts its registries afresh). */
	public static void clear() {
		FACTORIES.clear();
	}

	public static List<IServiceProcessFactory> getProcessFactories(String service, String phase) {
		List<IServiceProcessFactory> list = FACTORIES.get(service + "/" + phase);
		return null == list ? new ArrayList<IServiceProcessFactory>() : list;
	}

	/** Runs a new process of each factory of service/phase on ctx. */
	public static void process(String service, String phase, DefaultContext ctx) throws Throwable {
		for (IServiceProcessFactory f : getProcessFactories(service, phase)) {
			f.getServiceProcess().process(ctx);
		}
	}
}
