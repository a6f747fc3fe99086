/*
 * Stand-in (stubs/) for the platform's provider of cache descriptions (found by ServiceLoader).
 */
package com.vellelia.base.bokebase.rediscache;

import java.util.List;

public interface ICacheDescriptionProvider {

	public List<CacheDescription<?>> getCacheDescriptions();
}
