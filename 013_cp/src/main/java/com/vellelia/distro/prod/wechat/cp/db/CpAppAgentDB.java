/*
 * Loads the enabled app configurations from YC_VXCP_App_H through this class's SqlQueryCache and
 * exposes them in two maps: one keyed by AgentId (the AppId column) and one keyed by row OID. Only
 * dt2Map fills the OID map, as a side effect of building the cached AgentId map, so
 * getAppConfigs4OID calls getAppConfigs whenever that field is null. clear empties the query cache
 * and the OID map together, so the next read rebuilds both.
 */
package com.vellelia.distro.prod.wechat.cp.db;

import com.vellelia.distro.prod.wechat.cp.struc.WxCpAppConfigStructure;
import com.vellelia.distro.tech.yigosupport.extension.cache.SqlQueryCache;
import com.vellelia.distro.tech.yigosupport.extension.cache.SqlQueryCacheManager;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 应用，商户配置
 */
public class CpAppAgentDB {

    private static final SqlQueryCache SQL_QUERY_CACHE = SqlQueryCacheManager.getCache(CpAppAgentDB.class);
    /**
     * Assigned only in dt2Map and clear; volatile so a map published by one thread is visible to
     * readers on other threads.
     */
    private static volatile Map<Long,WxCpAppConfigStructure> appConfigs4OID ;

    public static Map<Integer, WxCpAppConfigStructure> getAppConfigs() {
        // dt2Map turns the rows into a mutable map, and the second function wraps that map
        // read-only before it is returned.
        return SQL_QUERY_CACHE.basicQuery(
                "SELECT OID,Enable,AppId,Name,AesKey,Token,Secret,Corpid FROM YC_VXCP_App_H where enable = 1",
                new Object[]{},
                CpAppAgentDB::dt2Map,
                map -> Collections.unmodifiableMap(map)
        );
    }

    private static Map<Integer, WxCpAppConfigStructure> dt2Map(DataTable dt){
        Map<Integer, WxCpAppConfigStructure> dm = new HashMap<>();
        new ArrayList<>();
        Map<Long, WxCpAppConfigStructure> oidMap = new HashMap<>();
        if(dt!=null&&dt.size()>0){
            dt.beforeFirst();
            while (dt.next()){
                WxCpAppConfigStructure structure = new WxCpAppConfigStructure();
                structure.setOid(dt.getLong("OID"));
                // The query already filters on enable = 1, so every row sets the flag to true; a
                // row with any other value would leave it untouched.
                Integer enable=dt.getInt("Enable");
                if(enable==1)
                    structure.setEnable(true);
                structure.setAgentId(dt.getInt("AppId"));
                structure.setName(dt.getString("Name"));
                structure.setAesKey(dt.getString("AesKey"));
                structure.setToken(dt.getString("Token"));
                structure.setSecret(dt.getString("Secret"));
                structure.setCorpId(dt.getString("Corpid"));
                // Rows that share an AppId overwrite each other here, but each one keeps its own
                // OID entry, so oidMap can hold more entries than dm.
                dm.put(structure.getAgentId(),structure);
                oidMap.put(structure.getOid(),structure);
            }
        }
        // The field is replaced with a fully built map only after the loop, so readers never see a
        // half-filled map.
        appConfigs4OID = oidMap;
        return dm;
    }

    /**
     * 清除缓存
     */
    public static void clear() {
        SQL_QUERY_CACHE.clear();
        appConfigs4OID = null;
    }

    public static Map<Long, WxCpAppConfigStructure> getAppConfigs4OID() {
        // Relies on getAppConfigs running dt2Map, which assigns the field as a side effect.
        if(appConfigs4OID==null){
            getAppConfigs();
        }
        return appConfigs4OID;
    }
}
