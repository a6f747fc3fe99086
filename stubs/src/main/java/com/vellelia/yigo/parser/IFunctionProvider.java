/*
 * Stand-in (stubs/) for the Yigo platform's IFunctionProvider: hands its function clusters to the
 * formula evaluator (MidFunctionImplMap.regFunctionProvider).
 */
package com.vellelia.yigo.parser;

public interface IFunctionProvider {

	public IFunImplCluster[] getClusters();
}
