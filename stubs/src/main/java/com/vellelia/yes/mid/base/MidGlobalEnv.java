/*
 * Stand-in (stubs/) for the Yigo platform's MidGlobalEnv: the meta factory loaded at start.
 */
package com.vellelia.yes.mid.base;

import com.vellelia.yigo.meta.factory.IMetaFactory;

public class MidGlobalEnv {
	private static final MidGlobalEnv INSTANCE = new MidGlobalEnv();

	private volatile IMetaFactory metaFactory;

	public static MidGlobalEnv getInstance() {
		return INSTANCE;
	}

	public IMetaFactory getMetaFactory() {
		return metaFactory;
	}

	public void setMetaFactory(IMetaFactory metaFactory) {
		this.metaFactory = metaFactory;
	}
}
