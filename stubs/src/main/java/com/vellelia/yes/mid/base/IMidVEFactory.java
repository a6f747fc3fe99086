/*
 * Stand-in (stubs/) for the Yigo platform's IMidVEFactory: builds the VE of new service contexts for
 * a request from host and port.
 */
package com.vellelia.yes.mid.base;

import com.vellelia.yigo.mid.base.VE;

public interface IMidVEFactory {

	public VE newVE();
}
