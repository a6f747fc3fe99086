/*
 * Stand-in (stubs/) for the Yigo platform's IDictCacheProxy: the dictionary cache as one context sees it.
 */
package com.vellelia.yes.tools.dic.proxy;

import com.vellelia.yigo.tools.dict.IDictCache;

public interface IDictCacheProxy extends IDictCache {
}
