/*
 * Reads enterprise-WeChat user data in three ways: resolving a WxUserId to the Code of its linked
 * sys_operator row, listing enabled users keyed by WxUserId, and working out which app AgentIds
 * each user can reach. The first two go through this class's SqlQueryCache, which clear empties.
 * getAppExtentOfUser skips the cache and runs a prepared query on the caller's context connection
 * on every call. Failures in getAppExtentOfUser are rethrown as a CODE_1001 error.
 */
package com.vellelia.distro.prod.wechat.cp.db;

import com.vellelia.distro.prod.wechat.common.enums.YigoWxCpErrorMsgEnum;
import com.vellelia.distro.prod.wechat.common.util.WxErrorBuilderUtil;
import com.vellelia.distro.tech.yigosupport.extension.cache.SqlQueryCache;
import com.vellelia.distro.tech.yigosupport.extension.cache.SqlQueryCacheManager;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.connection.IDBManager;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用户
 */
public class CpAppUserDB {

    private static final SqlQueryCache SQL_QUERY_CACHE = SqlQueryCacheManager.getCache(CpAppUserDB.class);
    private static final Logger log = LoggerFactory.getLogger(CpAppUserDB.class);

    /**
     * 用户ID获取
     */
    public static String getOperatorByUserId(String userId) {
        // The user id is bound as a parameter. When no row matches, the result is the empty
        // string; when several rows match, the Code from the first row is used.
        return SQL_QUERY_CACHE.basicQuery(
                "SELECT o.`Code`  FROM YC_VXCP_USER_H u \n" +
                "INNER JOIN sys_operator o \n" +
                "ON u.Operator=o.OID\n" +
                "WHERE u.WxUserId = ?" ,
                new Object[]{userId},
                dt -> {
                    String operator="";
                    if (dt != null && dt.size() > 0) {
                        operator =  dt.getString(0,"Code");
                    }
                    return operator;
                },
                code -> code
        );
    }


    /**
     * 该用户下Agent配置
     */
    public  static Map<String,Set<Integer>> getAppExtentOfUser(DefaultContext ctx,String... userId) {
        // A user reaches an app in one of two ways: directly, by being listed in the app's
        // userinfos, or through a department in the user's detail rows that appears in the app's
        // partys. UNION merges the two branches and drops duplicate rows.
        try {
            // Adds one "?" placeholder per id; the values themselves are bound later through
            // params.
            List<String> userIdWhere = new ArrayList<>();
            for (String id:userId ) {
                userIdWhere.add("?");
            }
            IDBManager idbManager = ctx.getDBManager();
            // For ids "u1" and "u2" this gives "?,?", and the same text fills both IN lists in the
            // format string.
            String userIdStr = String.join(",", userIdWhere);
            String querySql = String.format("SELECT d.UserId,h.AppId FROM YC_VXCP_App_H h \n" +
                    "INNER JOIN  YC_VXCP_app_userinfos d  \n" +
                    "ON h.OID=d.SOID WHERE d.UserId IN (%s)\n" +
                    "UNION\n" +
                    "SELECT c.userId,h.AppId FROM YC_VXCP_App_H h  \n" +
                    "INNER   JOIN  YC_VXCP_app_partys d \n" +
                    "ON h.OID=d.SOID \n" +
                    "INNER JOIN \n" +
                    "(SELECT u_h.`WxUserId` AS userId,u_d.Department from YC_VXCP_user_h u_h INNER JOIN  YC_VXCP_user_dtl u_d ON u_h.OID=u_d.SOID WHERE  u_h.`WxUserId` IN (%s))  c \n" +
                    "ON d.Dept=c.Department", userIdStr,userIdStr);
            // 两个IN列表使用相同的用户ID参数
            Object[] params = new Object[userId.length * 2];
            // The parameter order must match the placeholder order: the first half fills the first
            // IN list and the second half fills the second. For "u1" and "u2" this gives [u1, u2,
            // u1, u2].
            for (int i = 0; i < userId.length; i++) {
                params[i] = userId[i];
                params[userId.length + i] = userId[i];
            }
            DataTable dt= idbManager.execPrepareQuery(querySql, params);
            Map<String,Set<Integer>> dm = new HashMap<>();
            if (dt != null && dt.size() > 0) {
                dt.beforeFirst();
                while (dt.next()) {
                    // Keys are upper-cased, so callers must look users up by upper-cased id, and
                    // ids that differ only in case merge into one entry.
                    String uId = dt.getString("UserId").toUpperCase();
                    Integer appId = dt.getInt("AppId");
                    // A set is created the first time a user is seen; the set also absorbs an
                    // AppId that reaches the user through both branches.
                    if(!dm.containsKey(uId)){
                        dm.put(uId,new HashSet<>());
                    }
                    dm.get(uId).add(appId);
                }
            }
            return dm;
        } catch (Throwable e) {
            // rethrow always throws, so the null return is never reached.
            ExceptionUtils.rethrow(WxErrorBuilderUtil.builder(YigoWxCpErrorMsgEnum.CODE_1001));
            return null;
        }
    }

    /**
     * 获取所有用户
     * @return 用户Map
     */
    public static Map<String,User> getUsers() {
        // Only enabled users are included, keyed by WxUserId. A later row with the same WxUserId
        // replaces the earlier one.
        return SQL_QUERY_CACHE.basicQuery(
                "SELECT OID,WxUserId,Operator FROM YC_VXCP_User_H where enable = 1",
                new Object[]{},
                dt -> {
                    Map<String,User> dm = new HashMap<>();
                    if (dt != null && dt.size() > 0) {
                        dt.beforeFirst();
                        while (dt.next()) {
                            User user =new User();
                            user.setOid(dt.getLong("OID"));
                            user.setOperator(dt.getLong("Operator"));
                            user.setUserId(dt.getString("WxUserId"));
                            dm.put(user.getUserId(),user);
                        }
                    }
                    return dm;
                },
                map -> Collections.unmodifiableMap(map)
        );
    }



    /**
     * 清除缓存
     */
    public static void clear() {
        SQL_QUERY_CACHE.clear();
    }

    /**
     * Holds one user row: its OID, its WxUserId, and the OID of its linked operator.
     */
    public static class User{
        private Long oid;

        private String userId;

        private Long operator;

        public Long getOid() {
            return oid;
        }

        public void setOid(Long oid) {
            this.oid = oid;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public Long getOperator() {
            return operator;
        }

        public void setOperator(Long operator) {
            this.operator = operator;
        }
    }
}
