/*
 * Stand-in (stubs/) for the Yigo platform's IStartListener: run once at server start for every
 * start listener the solutions' Enhance declares (MetaStartListener.getImpl()).
 */
package com.vellelia.yes.base;

import com.vellelia.yigo.mid.base.DefaultContext;

public interface IStartListener {

	public void invoke(DefaultContext context) throws Throwable;
}
