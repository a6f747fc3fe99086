/*
 * Holds one cache key rule from a cache description, together with its value describer and its
 * class loader, and decides whether a concrete key falls under it. The constructor rejects a null
 * or empty key or description and fills in defaults, PREFIX for the key type and STR for the data
 * type. The match methods compare by store type first, then by exact key or by prefix.
 */
package com.vellelia.distro.tech.commons.basis.flightrecord.utils;

import com.vellelia.base.bokebase.rediscache.IDataDescriber;
import com.vellelia.base.bokebase.rediscache.struct.DataType;
import com.vellelia.base.bokebase.rediscache.struct.KeyType;
import com.vellelia.base.bokebase.rediscache.struct.StoreType;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

public class CacheDefine {

    private final String key;

    private final KeyType keyType;

    private final String description;

    private final StoreType storeType;

    private final DataType dataType;

    private final IDataDescriber valueDescriber;

    private final CacheDescriptionClassLoader classLoader;

    public CacheDefine(String key, KeyType keyType, String description,
            StoreType storeType, DataType dataType, IDataDescriber valueDescriber, CacheDescriptionClassLoader classLoader) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(key));
        Preconditions.checkArgument(!Strings.isNullOrEmpty(description));
        this.key = key;
        // A null key type means prefix matching, so a definition keyed "user:" covers "user:1",
        // "user:abc" and so on.
        this.keyType = keyType == null ? KeyType.PREFIX : keyType;
        this.description = description;
        this.storeType = storeType;
        this.dataType = dataType == null ? DataType.STR : dataType;
        this.valueDescriber = valueDescriber;
        this.classLoader = classLoader;
    }

    public boolean match(String key) {
        return match(key, null);
    }

    /**
     * The store type only filters when both this definition and the caller give one. For example,
     * with key "user:" and PREFIX, "user:42" matches and "order:1" does not; with FULL_KEY only
     * "user:" itself matches. An empty key throws IllegalArgumentException.
     */
    public boolean match(String key, StoreType type) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(key));
        if ((this.storeType != null && type != null) && this.storeType != type) {
            return false;
        }
        if (this.keyType == KeyType.FULL_KEY) {
            return key.equals(this.key);
        }
        return key.startsWith(this.key);
    }

    public CacheDescriptionClassLoader getClassLoader() {
        return classLoader;
    }

    public String getKey() {
        return key;
    }

    public KeyType getKeyType() {
        return keyType;
    }

    public String getDescription() {
        return description;
    }

    public StoreType getStoreType() {
        return storeType;
    }

    public DataType getDataType() {
        return dataType;
    }

    public IDataDescriber getValueDescriber() {
        return valueDescriber;
    }

}
