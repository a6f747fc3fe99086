/*
 * Stand-in (stubs/) for the Yigo platform's IFunImplCluster: a group of formula functions. Each row
 * of the impl table is {String functionName, com.vellelia.yigo.mid.parser.IMidFunctionImpl impl}.
 */
package com.vellelia.yigo.parser;

public interface IFunImplCluster {

	public Object[][] getImplTable();
}
