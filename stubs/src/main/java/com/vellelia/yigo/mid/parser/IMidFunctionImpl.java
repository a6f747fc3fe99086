/*
 * Stand-in (stubs/) for the Yigo platform's mid-tier formula function: what the evaluator calls for
 * a function found in a cluster's impl table.
 */
package com.vellelia.yigo.mid.parser;

import com.vellelia.yigo.mid.base.DefaultContext;

public interface IMidFunctionImpl {

	public Object evaluate(DefaultContext context, String name, Object[] args) throws Throwable;
}
