/*
 * Holds the table name under which data-log diff records are stored.
 */
package com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.struc;

public class DataLogServiceConstant {

    /**
     * YBS 变更日志与版本对比的数据表
     */
    public static final String YBS_DATALOG_DIFF_TABLENAME = "YBS_DataLog_Diff";

}
