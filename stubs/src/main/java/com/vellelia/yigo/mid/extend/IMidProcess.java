// Stand-in for the Yigo platform's IMidProcess: a mid-tier process declared in a solution's Enhance (<MidProcess>).
package com.vellelia.yigo.mid.extend;

public interface IMidProcess<T> {

	Object process(T context) throws Throwable;
}
