/*
 * Stand-in (stubs/) for the Yigo platform's ContextBuilder: a new root context with an empty Env
 * (no user) on the default DSN.
 */
package com.vellelia.yigo.mid.util;

import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.base.VE;
import com.vellelia.yigo.struct.env.Env;

public class ContextBuilder {

	public static DefaultContext create() {
		return new DefaultContext(new VE(new Env()));
	}
}
