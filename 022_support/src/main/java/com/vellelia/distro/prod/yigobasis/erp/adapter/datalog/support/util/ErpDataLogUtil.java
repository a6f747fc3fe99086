/*
 * Keeps a cache that maps each form's BillKey to its document-number field key, fetches data-log
 * diffs and stored diff snapshots, and offers small string and map-key helpers.
 * initDocNoFieldsCache fills the cache from a DataTable, getDocNumFieldinCache reads it and
 * clearNoFieldsCache empties it. isCachedDocNoFields tells whether any entry exists yet. Diff
 * lookups go to ErpDataLogServiceProxy, while getDataJson reads and deserialises a stored
 * snapshot.
 */
package com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.util;

import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.proxy.ErpDataLogServiceProxy;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.struc.DiffDataJson;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.struc.ErpDataLogDiffVO;
import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.CacheFactoryWrapUtil;
import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.StorageUtil;
import com.vellelia.yigo.cache.ICache;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ErpDataLogUtil {
    /**
     * Keys are form BillKeys and values are the name of the field that holds the document number.
     */
    private static final ICache<String> DOCNO_FIELD_CACHE = CacheFactoryWrapUtil.getCache(ErpDataLogUtil.class.getName() + "_no_field_cache");

    public static final void clearNoFieldsCache() {
        DOCNO_FIELD_CACHE.clear();
    }

    public static final boolean isCachedDocNoFields() {
        // True as soon as one entry is present, so a partly filled cache also counts as cached.
        return DOCNO_FIELD_CACHE.size() > 0;
    }

    public static final void initDocNoFieldsCache(DataTable dt) {
        // A null table leaves the cache untouched; each row adds one BillKey to
        // DocumentNumberFieldKey pair.
        if (null != dt) {
            for (int i = 0; i < dt.size(); i++) {
                DOCNO_FIELD_CACHE.put(dt.getString(i, "BillKey"), dt.getString(i, "DocumentNumberFieldKey"));
            }
        }
    }

    public static final String getDocNumFieldinCache(String formKey) {
        // Only finds forms loaded through initDocNoFieldsCache.
        return DOCNO_FIELD_CACHE.get(formKey);
    }

    public static List<ErpDataLogDiffVO> getErpDataLogDiff(DefaultContext ctx, String formKey, long docId) throws Throwable {
        return ErpDataLogServiceProxy.getInstance().getErpDataDiff(ctx, formKey, docId);
    }

    /**
     * Reads the file from storage under "Operator". The content is the Java-serialised DiffDataJson
     * that ErpDataLogPreparer writes.
     */
    public static DiffDataJson getDataJson(DefaultContext ctx, String path) throws Throwable {
        byte[] bytes;
        try {
            bytes = StorageUtil.readFile(ctx, "Operator", path);
        } catch (Throwable throwable) {
            // Any read failure becomes a RuntimeException without the original cause; a null
            // result is reported separately below as a missing file.
            throw new RuntimeException("data log read file failed!");
        }
        if (null == bytes) {
            throw new RuntimeException("file:" + path + " is not found!");
        }
        return (DiffDataJson) new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
    }

    public static Boolean isBlankStr(String str) {
        // Besides null, empty and whitespace-only text, the literal string "null" also counts as
        // blank.
        if (StringUtils.isBlank(str) || "null".equals(str)) {
            return true;
        }
        return false;
    }

    public static Map<String, Object> transformLowerCase(Map<String, Object> orgMap) {
        Map<String, Object> resultMap = new HashMap<>();
        if (orgMap == null || orgMap.isEmpty()) {
            return resultMap;
        }
        Set<String> keySet = orgMap.keySet();
        Iterator<String> iter = keySet.iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            // Keys must be non-null. Keys that differ only in case, such as "Amt" and "AMT",
            // collapse to one entry, and the value seen last in the source map's iteration wins.
            String newKey = key.toLowerCase();

            resultMap.put(newKey, orgMap.get(key));
        }
        return resultMap;
    }

    public static Map<String, Object> transformUpperCase(Map<String, Object> orgMap) {
        Map<String, Object> resultMap = new HashMap<>();
        if (orgMap == null || orgMap.isEmpty()) {
            return resultMap;
        }
        Set<String> keySet = orgMap.keySet();
        Iterator<String> iter = keySet.iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            // Same collision rule as transformLowerCase: "amt" and "Amt" both become "AMT" and
            // only one value survives.
            String newKey = key.toUpperCase();

            resultMap.put(newKey, orgMap.get(key));
        }
        return resultMap;
    }
}
