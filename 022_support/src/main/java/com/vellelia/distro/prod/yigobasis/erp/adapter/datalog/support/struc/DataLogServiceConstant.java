package com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.struc;

/**
 * 数据日志服务使用常量
 *
 */
public class DataLogServiceConstant {
	/**差异对比日志表*/
	public static final String YBS_DATALOG_DIFF_TABLENAME = "YBS_DataLog_Diff";
	/**单据修改版本表dataObject*/
	public static final String YBS_DATALOG_DOCDIFF_DATAOBJECT = "YBS_DataLog_DocDiff";
	/**单据修改详情表dataObject*/
	public static final String YBS_DATALOG_DIFFDETAIL_DATAOBJECT = "YBS_DataLog_DiffDetail";
	/**数据日志context的key*/
	public static final String ERP_DATA_LOG_CTX = "ERP_DATA_LOG_CTX";

}
