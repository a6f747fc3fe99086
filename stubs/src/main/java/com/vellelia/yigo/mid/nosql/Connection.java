/*
 * Stand-in (stubs/) for the Yigo platform's nosql connection type.
 */
package com.vellelia.yigo.mid.nosql;

public interface Connection {
}
