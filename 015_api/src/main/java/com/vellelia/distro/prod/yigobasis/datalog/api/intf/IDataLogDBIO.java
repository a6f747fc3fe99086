package com.vellelia.distro.prod.yigobasis.datalog.api.intf;

import com.vellelia.distro.prod.yigobasis.datalog.api.stuct.BasicDataLog;
import com.vellelia.yigo.struct.datatable.DataTable;

/**
 * 数据日志操作入口
 */
public interface IDataLogDBIO {

    /**
     * 保存日志
     * @param dataLog 日志数据对象
     * @throws Exception 异常信息
     */
    public void saveLog(BasicDataLog dataLog) throws Exception;

    /**
     * 查询数据操作日志
     * @param formKey 单据FormKey
     * @param docID 单据OID
     * @return DataTable 单据日志查询结果
     */
    public DataTable queryViewLog(String formKey, String docID);

    /**
     * 查询数据操作日志明细
     * @param formKey 单据FormKey
     * @param docID 单据OID
     * @return DataTable 单据日志明细查询结果
     */
    public DataTable queryLogDetail(String formKey, String docID);
}
