/*
 * Looks up SMS sign names and template codes by OID from three tables and memoizes the results in
 * one shared named cache keyed by the OID string. getSignAndTemplate joins the relation table to
 * both dictionaries, while getSignName and getTemplateCode each read a single dictionary. Every
 * lookup checks the cache first and stores only rows it found. The removeCacheBy methods evict the
 * current document's entry plus each relation row that refers to it, so cached sign and template
 * pairs are dropped when either dictionary entry changes.
 */
package com.vellelia.distro.prod.components.communication.extension.utils;

import com.vellelia.yigo.cache.CacheFactory;
import com.vellelia.yigo.cache.ICache;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.connection.IDBManager;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("AlibabaLowerCamelCaseVariableNaming")
public class CacheUtils {
    private static Logger log = LoggerFactory.getLogger(CacheUtils.class);
    private static final String SMS_SIGN_DB_NAME = "GEN_SMS_SIGN";//短信签名字典表名
    private static final String SMS_TEMPLATE_DB_NAME = "GEN_SMS_TEMP";//短信模板字典表名
    private static final String SMS_TEMPLATE_SIGN_DB_NAME = "GEN_SMS_SIGN_TEMP";//短信签名模板关联表名
    /**
     * One cache serves all three lookups; each stores a map holding only the key or keys it fills.
     */
    private static ICache<Map<String, String>> cache = CacheFactory.getInstance().createCache(CacheUtils.class.getSimpleName());


    public static Map<String, String> getSignAndTemplate(DefaultContext ctx, String oid) throws Throwable {
        Map<String, String> value = new HashMap<>();
        if (cache.contains(oid)) {
            value = cache.get(oid);
            log.info("从缓存查询出短信签名和模板字典【" + oid + "】的缓存值:" + value.toString());
            return value;
        }
        IDBManager dbManager = ctx.getDBManager();
        // Left joins keep the relation row even when its sign or template is gone, giving a null
        // value rather than no row; Long.valueOf throws for a non-numeric oid.
        DataTable table = dbManager.execPrepareQuery("SELECT s.SignName as SignName,t.TemplateCode as TemplateCode FROM " + SMS_TEMPLATE_SIGN_DB_NAME + " st LEFT JOIN " + SMS_SIGN_DB_NAME + " s ON s.OID = st.SignId LEFT JOIN " + SMS_TEMPLATE_DB_NAME + " t ON t.OID = st.TemplateId WHERE st.OID = ?", new Object[]{Long.valueOf(oid)});
        // When no row is found the empty map is returned and not cached, so the next call queries
        // the database again.
        if (table.first()) {
            String signName = table.getString("SignName");
            String templateCode = table.getString("TemplateCode");
            value.put("signName", signName);
            value.put("templateCode", templateCode);
            log.info("从数据库中查询出短信签名和模板字典【" + oid + "】的值:" + value.toString());
            cache.put(oid, value);
        }

        return value;
    }

    /**
     * 根据OId获取签名
     *
     * @param ctx
     * @param oid
     * @return
     * @throws Throwable
     */
    public static String getSignName(DefaultContext ctx, String oid) throws Throwable {
        Map<String, String> result = new HashMap<>();
        if (cache.contains(oid)) {
            result = cache.get(oid);
            log.info("从缓存查询出OID为" + oid + "的短信签名:" + result.toString());
            return result.get("signName");
        }
        IDBManager dbManager = ctx.getDBManager();
        DataTable table = dbManager.execPrepareQuery("SELECT SignName FROM " + SMS_SIGN_DB_NAME + " WHERE OID = ?", new Object[]{Long.valueOf(oid)});
        // A missing sign yields null, whereas getTemplateCode below returns an empty string for a
        // missing template.
        String signName = null;
        if (table.first()) {
            signName = table.getString("SignName");
            result.put("signName", signName);
            log.info("从数据库中查询出OID为" + oid + "的短信签名:" + result.toString());
            cache.put(oid, result);
        }
        return signName;
    }

    /**
     * 根据OId获取模板
     *
     * @param ctx
     * @param oid
     * @return
     * @throws Throwable
     */
    public static String getTemplateCode(DefaultContext ctx, String oid) throws Throwable {

        Map<String, String> result = new HashMap<>();
        if (cache.contains(oid)) {
            result = cache.get(oid);
            log.info("从缓存查询出OID为" + oid + "的短信模板:" + result.toString());
            return result.get("templateCode");
        }
        IDBManager dbManager = ctx.getDBManager();
        DataTable table = dbManager.execPrepareQuery("SELECT TemplateCode FROM " + SMS_TEMPLATE_DB_NAME + " WHERE OID = ?", new Object[]{Long.valueOf(oid)});
        String templateCode = "";
        if (table.first()) {
            templateCode = table.getString("TemplateCode");
            result.put("templateCode", templateCode);
            log.info("从数据库中查询出OID为" + oid + "的短信模板:" + result.toString());
            cache.put(oid, result);
        }
        return templateCode;
    }


    /**
     * 将短信签名字典作废或至为有效时需刷新缓存
     *
     * @param ctx
     * @return
     * @throws Throwable
     */
    public static boolean removeCacheBySign(DefaultContext ctx) throws Throwable {
        return removeCache(ctx, "SignId");
    }

    /**
     * 删除短信模板字典作废或恢复时需刷新缓存
     *
     * @param ctx
     * @return
     * @throws Throwable
     */
    public static boolean removeCacheByTemplate(DefaultContext ctx) throws Throwable {
        return removeCache(ctx, "TemplateId");
    }

    /**
     * 删除缓存
     *
     * @param ctx
     * @param column
     * @return
     * @throws Throwable
     */
    private static boolean removeCache(DefaultContext ctx, String column) throws Throwable {
        // The OID comes from the document in the context, so this must run while the sign or
        // template being changed is the current document.
        long oid = ctx.getDocument().getOID();
        log.info("---准备清除" + column + "为【" + oid + "】的相关缓存值");
        removeCache(String.valueOf(oid));
        IDBManager dbManager = ctx.getDBManager();
        // Each relation row whose SignId or TemplateId equals that OID is cached under its own
        // OID, so those entries are evicted too.
        DataTable dataTable = dbManager.execPrepareQuery("SELECT OID FROM " + SMS_TEMPLATE_SIGN_DB_NAME + " WHERE " + column + " = ?", new Object[]{oid});
        // beforeFirst resets the cursor so the loop visits every row from the start.
        dataTable.beforeFirst();
        while (dataTable.next()) {
            removeCache(String.valueOf(dataTable.getLong("OID")));
        }
        log.info("---清除缓存完成。");
        return true;
    }

    /**
     * 删除缓存
     *
     * @param oid
     * @return
     */
    public static boolean removeCache(String oid) {
        // Evicting an absent key does nothing, and the method returns true either way.
        if (cache.contains(oid)) {
            log.info("清除OID为【" + oid + "】的缓存值：" + cache.get(oid));
            cache.remove(oid);
        }
        return true;
    }

}
