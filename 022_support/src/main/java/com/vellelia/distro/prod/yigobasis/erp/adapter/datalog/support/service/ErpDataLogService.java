/*
 * Contract for the data-diff log: saving a diff record, paging through log rows by condition,
 * finding a document's diff versions and JSON file paths, and loading each diff's parsed JSON for
 * a form and document. BasicErpDataLogService implements it against the YBS_DataLog_Diff table.
 */
package com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.service;

import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.struc.DataLogDiffVO;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.struc.DataLogViewCondition;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.struc.ErpDataLogDiffVO;
import com.vellelia.distro.tech.commons.basis.data.PagingSearchResult;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.util.List;

/**
 * @Description 记录日志接口
 **/
public interface ErpDataLogService {
    
    /**
     * Form and table key of the view whose empty DataTable the implementation fills when paging
     * log rows.
     */
    String YBS_DATALOG_CHVER_VIEW = "YBS_DataLog_ChVer_View";

    /**
     * 保存数据差异日志
     *
     * @param dataLogDiff
     */
    void saveDataDiffLog(DataLogDiffVO dataLogDiff);

    /**
     * 查询日志数据
     * 
     * @param ctx
     * @param dataLogViewCondition
     * @return
     */
    PagingSearchResult<DataTable> queryDataLogView(DefaultContext ctx, DataLogViewCondition dataLogViewCondition) throws Exception;
    //查询比较文件路径
	DataTable queryDiffDoc(DefaultContext ctx, String docOid,String currentDocVerId, String previousDocVerID ) ;


    /**
     *
     * @param dataKey
     * @param docOid
     * @param currentDocVerId
     * @throws Exception
     */
    List<Long> diffVerSelect(String dataKey, Long docOid, String currentDocVerId) throws Exception;

    /**
     * 根据OID获取DataLog的差异集合
     * @param ctx 上下文
     * @throws Throwable
     */
    List<ErpDataLogDiffVO> getErpDataDiff(DefaultContext ctx,String formKey,long docOid) throws Throwable;
}
