/*
 * Stand-in (stubs/) for the Yigo platform's IServiceProcessFactory.
 */
package com.vellelia.yigo.mid.service;

import com.vellelia.yigo.mid.base.DefaultContext;

public interface IServiceProcessFactory {

	public IServiceProcess<DefaultContext> getServiceProcess();
}
