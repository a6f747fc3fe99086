/*
 * Stand-in (stubs/) for the Yigo platform's IExtService: an ext service registered by name in the
 * Enhance (MetaService impl); service InvokeExtService on /servlet makes its impl and calls doCmd
 * with every request parameter.
 */
package com.vellelia.yigo.mid.service;

import com.vellelia.yes.common.struct.StringHashMap;
import com.vellelia.yigo.mid.base.DefaultContext;

public interface IExtService {

	public Object doCmd(DefaultContext context, StringHashMap<Object> args) throws Throwable;
}
