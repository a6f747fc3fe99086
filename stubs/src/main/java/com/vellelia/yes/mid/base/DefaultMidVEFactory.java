/*
 * Stand-in (stubs/) for the Yigo platform's DefaultMidVEFactory: a VE whose Env carries the host and
 * port the request came to.
 */
package com.vellelia.yes.mid.base;

import com.vellelia.yigo.mid.base.VE;
import com.vellelia.yigo.struct.env.Env;

public class DefaultMidVEFactory implements IMidVEFactory {
	private final String host;
	private final String port;

	public DefaultMidVEFactory(String host, String port) {
		this.host = host;
		this.port = port;
	}

	@Override
	public VE newVE() {
		Env env = new Env();
		env.setHost(host);
		env.setPort(port);
		return new VE(env);
	}
}
