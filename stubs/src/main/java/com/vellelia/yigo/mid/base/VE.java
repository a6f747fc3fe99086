/*
 * Stand-in (stubs/) for the Yigo platform's mid-tier environment of a context ("VE"): the meta
 * factory, the dictionary cache and the context's Env.
 */
package com.vellelia.yigo.mid.base;

import com.vellelia.yes.mid.base.MidGlobalEnv;
import com.vellelia.yes.mid.dict.DictCacheProxyFactory;
import com.vellelia.yigo.meta.factory.IMetaFactory;
import com.vellelia.yigo.struct.env.Env;
import com.vellelia.yigo.tools.dict.IDictCache;

public class VE {
	private final Env env;
	private DefaultContext context;

	public VE(Env env) {
		this.env = env;
	}

	void setContext(DefaultContext context) {
		this.context = context;
	}

	public Env getEnv() {
		return env;
	}

	public IMetaFactory getMetaFactory() {
		return MidGlobalEnv.getInstance().getMetaFactory();
	}

	public IDictCache getDictCache() {
		return DictCacheProxyFactory.getInstance().newProxy(context);
	}
}
