/*
 * Static entry points that call clear() on the agent, department and user DB classes, either one
 * at a time or all three together, with no instance state involved.
 */
package com.vellelia.distro.prod.wechat.cp.yigo.mid;

import com.vellelia.distro.prod.wechat.cp.db.CpAppAgentDB;
import com.vellelia.distro.prod.wechat.cp.db.CpAppDeptDB;
import com.vellelia.distro.prod.wechat.cp.db.CpAppUserDB;

public class WxCpMidFuncService {

    public WxCpMidFuncService() {
        
    }
    
    /**
     * 清除部门查询SQL结果缓存
     */
    public static void  clearDeptSqlQueryCache() {
        CpAppDeptDB.clear();
    }
    
    /**
     * 清除员工查询SQL结果缓存
     */
    public static void  clearUserSqlQueryCache() {
        CpAppUserDB.clear();
    }
    
    public static void  clearAppCache() {
        CpAppAgentDB.clear();
    }
    
    /**
     * Calls the same three clear() methods as the single-purpose methods above, in the order
     * agent, department, user.
     */
    public static void  clearAllCache() {
        CpAppAgentDB.clear();
        CpAppDeptDB.clear();
        CpAppUserDB.clear();
    }
}
