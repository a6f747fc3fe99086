/*
 * Stand-in (stubs/) for the Yigo platform's MidFunctionImplMap: the registry of mid-tier formula
 * functions. Every registered provider's clusters are read at registration; names are matched
 * without regard to case, a later registration of a name replaces the earlier one. Built in:
 * GetPara(name), the context's parameter of that name.
 */
package com.vellelia.yes.mid.parser;

import com.vellelia.yigo.mid.parser.IMidFunctionImpl;
import com.vellelia.yigo.parser.IFunImplCluster;
import com.vellelia.yigo.parser.IFunctionProvider;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MidFunctionImplMap {
	private static final MidFunctionImplMap MID_INSTANCE = new MidFunctionImplMap();

	private final Map<String, IMidFunctionImpl> functions = new ConcurrentHashMap<>();

	private MidFunctionImplMap() {
		reset();
	}

	/**
	 * Back to the built-in functions only (a platform restart registers the others afresh).
	 */
	public void reset() {
		functions.clear();
		functions.put("getpara", (context, name, args) -> context.getPara(String.valueOf(args[0])));
	}

	public static MidFunctionImplMap getMidInstance() {
		return MID_INSTANCE;
	}

	public void regFunctionProvider(IFunctionProvider provider) {
		IFunImplCluster[] clusters = provider.getClusters();
		if (null == clusters) {
			return;
		}
		for (IFunImplCluster cluster : clusters) {
			Object[][] table = cluster.getImplTable();
			if (null == table) {
				continue;
			}
			for (Object[] row : table) {
				functions.put(((String) row[0]).toLowerCase(Locale.ROOT), (IMidFunctionImpl) row[1]);
			}
		}
	}

	public IMidFunctionImpl getFunction(String name) {
		return functions.get(name.toLowerCase(Locale.ROOT));
	}
}
