/*
 * Caches lookups over enabled departments. getDeptMap maps each department OID to its Code, and
 * getAppExtentOfDept maps each requested department id to the AppId of an enabled app linked to it
 * through YC_VXCP_App_Partys. Both lookups go through this class's SqlQueryCache, and clear
 * discards everything cached. Any failure while resolving departments to apps is rethrown as a
 * CODE_1001 error.
 */
package com.vellelia.distro.prod.wechat.cp.db;

import com.vellelia.distro.prod.wechat.common.enums.YigoWxCpErrorMsgEnum;
import com.vellelia.distro.prod.wechat.common.util.WxErrorBuilderUtil;
import com.vellelia.distro.tech.yigosupport.extension.cache.SqlQueryCache;
import com.vellelia.distro.tech.yigosupport.extension.cache.SqlQueryCacheManager;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 部门
 */
public class CpAppDeptDB {

    private static final SqlQueryCache SQL_QUERY_CACHE = SqlQueryCacheManager.getCache(CpAppDeptDB.class);
    private static final Logger log = LoggerFactory.getLogger(CpAppDeptDB.class);

    /**
     * The SQL takes no parameters, so every call asks the cache for the same query; build produces
     * the mutable map, which is then wrapped read-only.
     */
    public static Map<Long, String> getDeptMap() {
        return SQL_QUERY_CACHE.basicQuery(
                "SELECT OID,Code FROM YC_VXCP_Dept_H where enable = 1",
                new Object[]{},
                CpAppDeptDB::build,
                map -> Collections.unmodifiableMap(map)
        );
    }





    /**
     * The ids are written straight into the IN list as text. For example, ids 3 and 7 become "3,7"
     * and the query ends with IN (3,7). With no ids, the method returns an empty read-only map and
     * runs no query.
     */
    public static Map<Long, Integer> getAppExtentOfDept(long... deptIds) {
        Map<Long, Integer> dm = new HashMap<>() ;
        try {
            StringBuilder whereInStr = new StringBuilder();
            for (long deptId : deptIds) {
                // A comma goes only before the second and later ids, so the list never starts or
                // ends with one.
                if(whereInStr.length()>0)
                    whereInStr.append(",");
                whereInStr.append(deptId);
            }
            if (whereInStr.length() == 0) {
                return Collections.unmodifiableMap(dm);
            }
            // 部门ID均为数值，直接拼入IN列表
            return SQL_QUERY_CACHE.basicQuery(
                    "SELECT h.AppId,d.Dept FROM YC_VXCP_App_H h JOIN  YC_VXCP_App_Partys d ON h.OID=d.SOID WHERE h.enable = 1 and d.Dept IN (" + whereInStr + ")",
                    new Object[]{},
                    dt -> {
                        if (dt != null && dt.size() > 0) {
                            dt.beforeFirst();
                            while (dt.next()) {
                                // A department linked to several enabled apps keeps only the AppId
                                // of the last row read.
                                dm.put(dt.getLong("Dept"), dt.getInt("AppId"));
                            }
                        }
                        // The converter fills dm, the map created for this call, so the returned
                        // map contains only this call's departments.
                        return dm;
                    },
                    map -> Collections.unmodifiableMap(map)
            );
        } catch (Throwable e) {
            // ExceptionUtils.rethrow always throws, so the return below exists only to satisfy the
            // compiler.
            ExceptionUtils.rethrow(WxErrorBuilderUtil.builder(YigoWxCpErrorMsgEnum.CODE_1001));
            return dm;
        }
    }

    /**
     * 清除缓存
     */
    public static void clear() {
        SQL_QUERY_CACHE.clear();
    }


    private static Map<Long, String> build(DataTable dt){
        Map<Long, String> dm = new HashMap<>();
        if(dt!=null&&dt.size()>0){
            dt.beforeFirst();
            while (dt.next()){
                // If OIDs repeat, later rows overwrite earlier ones.
                dm.put(dt.getLong("OID"), dt.getString("Code"));
            }
        }
        return dm;
    }
}
