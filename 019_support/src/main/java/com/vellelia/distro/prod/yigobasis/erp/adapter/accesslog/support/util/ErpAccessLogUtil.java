/*
 * Holds a static cache, created under this class's name, that maps a form key to the field holding
 * its document number. The cache is filled from a DataTable, and callers can check whether it is
 * populated, read entries from it or clear it.
 */
package com.vellelia.distro.prod.yigobasis.erp.adapter.accesslog.support.util;

import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.CacheFactoryWrapUtil;
import com.vellelia.yigo.cache.ICache;
import com.vellelia.yigo.struct.datatable.DataTable;

public class ErpAccessLogUtil {

    private static final ICache<String> DOCNO_FIELD_CACHE = CacheFactoryWrapUtil.getCache(
            ErpAccessLogUtil.class.getName()
                    + "_no_field_cache");

    public static void clearNoFieldsCache() {
        DOCNO_FIELD_CACHE.clear();
    }

    public static boolean isCachedDocNoFields() {
        // A non-empty cache is taken as already initialised; emptiness is the only test.
        return DOCNO_FIELD_CACHE.size() > 0;
    }

    public static void initDocNoFieldsCache(DataTable dt) {
        if (null != dt) {
            for (int i = 0; i < dt.size(); i++) {
                // Each row maps its BillKey to its DocumentNumberFieldKey, and a repeated BillKey
                // overwrites the earlier entry.
                DOCNO_FIELD_CACHE.put(dt.getString(i, "BillKey"), dt.getString(i, "DocumentNumberFieldKey"));
            }
        }
    }

    public static String getDocNumFieldinCache(String formKey) {
        return DOCNO_FIELD_CACHE.get(formKey);
    }

}
