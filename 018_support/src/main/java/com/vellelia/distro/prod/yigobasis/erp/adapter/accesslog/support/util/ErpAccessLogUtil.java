/*
 * Keeps a process-wide cache that maps a bill (form) key to its document number field key. It is
 * filled from rows with BillKey and DocumentNumberFieldKey columns, and an empty cache means it
 * has not been loaded yet.
 */
package com.vellelia.distro.prod.yigobasis.erp.adapter.accesslog.support.util;

import com.vellelia.yes.tools.cache.CacheFactory;
import com.vellelia.yigo.cache.ICache;
import com.vellelia.yigo.struct.datatable.DataTable;

public class ErpAccessLogUtil {

    private static final ICache<String> DOCNO_FIELD_CACHE =
            CacheFactory.getInstance().createCache(ErpAccessLogUtil.class.getName() + "_no_field_cache");

    public static void clearNoFieldsCache() {
        DOCNO_FIELD_CACHE.clear();
    }

    /**
     * A rule table with zero rows leaves the cache looking unloaded, so it is queried again each
     * time.
     */
    public static boolean isCachedDocNoFields() {
        return DOCNO_FIELD_CACHE.size() > 0;
    }

    /**
     * A null table is ignored; a later row with the same BillKey overwrites the earlier one.
     */
    public static void initDocNoFieldsCache(DataTable dt) {
        if (null == dt) {
            return;
        }
        for (int i = 0; i < dt.size(); i++) {
            DOCNO_FIELD_CACHE.put(dt.getString(i, "BillKey"),
                    dt.getString(i, "DocumentNumberFieldKey"));
        }

    }

    public static String getDocNumFieldinCache(String formKey) {
        return DOCNO_FIELD_CACHE.get(formKey);
    }

}
