/*
 * Stand-in (stubs/) for the Yigo platform's DictCacheProxyFactory. The stand-in keeps no dictionary
 * cache: each lookup reads the dictionary's main table over the context's DB manager.
 */
package com.vellelia.yes.mid.dict;

import com.vellelia.yes.tools.dic.proxy.IDictCacheProxy;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.dict.Item;

public class DictCacheProxyFactory {
	private static final DictCacheProxyFactory INSTANCE = new DictCacheProxyFactory();

	public static DictCacheProxyFactory getInstance() {
		return INSTANCE;
	}

	public IDictCacheProxy newProxy(DefaultContext context) {
		return new IDictCacheProxy() {
			@Override
			public Item getItem(String itemKey, Long oid) throws Throwable {
				return find(context, itemKey, "OID", oid);
			}

			@Override
			public Item locate(String itemKey, String field, Object value, Object filter, Object root, int stateMask,
					Object sourceKey, Object sourceValue, int flag) throws Throwable {
				return find(context, itemKey, field, value);
			}
		};
	}

	private static Item find(DefaultContext context, String itemKey, String field, Object value) throws Throwable {
		MetaDataObject dataObject = context.getVE().getMetaFactory().getDataObject(itemKey);
		if (null == dataObject) {
			throw new IllegalArgumentException("未定义的字典: " + itemKey);
		}
		if (!field.matches("\\w+")) {
			throw new IllegalArgumentException("字段名无效: " + field);
		}
		String table = dataObject.getMainTable().getBindingDBTableName();
		DataTable dt = context.getDBManager().execPrepareQuery("select * from " + table + " where " + field + " = ?", value);
		if (!dt.first()) {
			return null;
		}
		return new Item(dt.getLong("OID"), dt.getString("Name"));
	}
}
