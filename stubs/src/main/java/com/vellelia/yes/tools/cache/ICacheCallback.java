/*
 * Stand-in (stubs/) for the Yigo platform's cache callback type (passed to ICache.incr; the
 * in-memory stand-in needs nothing from it).
 */
package com.vellelia.yes.tools.cache;

public interface ICacheCallback {
}
