/*
 * Stand-in (stubs/) for the platform's description of a cache (key, store and data types, the
 * describer of its values and the classes its values refer to), built with its Builder.
 */
package com.vellelia.base.bokebase.rediscache;

import com.vellelia.base.bokebase.rediscache.struct.DataType;
import com.vellelia.base.bokebase.rediscache.struct.KeyType;
import com.vellelia.base.bokebase.rediscache.struct.StoreType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CacheDescription<T> {
	private String key;
	private KeyType keyType;
	private String description;
	private Class<T> valueClass;
	private StoreType storeType;
	private DataType dataType;
	private IDataDescriber<T> valueDescriber;
	private final List<Class<?>> referClasses = new ArrayList<>();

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

	public IDataDescriber<T> getValueDescriber() {
		return valueDescriber;
	}

	public List<Class<?>> getReferClasses() {
		return referClasses;
	}

	public static class Builder<T> {
		private final CacheDescription<T> result = new CacheDescription<>();

		public static <T> Builder<T> newBuilder(String key, KeyType keyType, String description, Class<T> valueClass) {
			Builder<T> b = new Builder<>();
			b.result.key = key;
			b.result.keyType = keyType;
			b.result.description = description;
			b.result.valueClass = valueClass;
			return b;
		}

		public Builder<T> storeType(StoreType storeType) {
			result.storeType = storeType;
			return this;
		}

		public Builder<T> dataType(DataType dataType) {
			result.dataType = dataType;
			return this;
		}

		public Builder<T> valueDescriber(IDataDescriber<T> valueDescriber) {
			result.valueDescriber = valueDescriber;
			return this;
		}

		public Builder<T> appendRefClasses(Class<?>... classes) {
			result.referClasses.addAll(Arrays.asList(classes));
			return this;
		}

		/**
		 * The refer classes get the value class and the describer's class after the appended ones; the data
		 * type is OBJ unless set.
		 */
		public CacheDescription<T> build() {
			if (null != result.valueClass && !result.referClasses.contains(result.valueClass)) {
				result.referClasses.add(result.valueClass);
			}
			if (null != result.valueDescriber && !result.referClasses.contains(result.valueDescriber.getClass())) {
				result.referClasses.add(result.valueDescriber.getClass());
			}
			if (null == result.dataType) {
				result.dataType = DataType.OBJ;
			}
			return result;
		}
	}
}
