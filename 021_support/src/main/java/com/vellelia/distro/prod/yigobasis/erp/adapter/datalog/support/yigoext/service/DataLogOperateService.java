/*
 * Static service methods for comparing data-log versions of a document. Versions are passed in as
 * text in the pattern yyyyMMdd_HHmmss_SSS, and each method turns them into epoch-millisecond
 * strings before calling ErpDataLogServiceProxy. compareData refills the context document's two
 * diff tables from the log rows the proxy returns. advanceGetTableKey and diffVerSelect build
 * key/value tables of choices. All date parsing and formatting goes through one shared
 * SimpleDateFormat, guarded by synchronizing on it.
 */
package com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.yigoext.service;

import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.proxy.ErpDataLogServiceProxy;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.util.CompareDataServiceUtil;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.util.ErpDataLogUtil;
import com.vellelia.distro.tech.yigosupport.extension.base.IStaticMethodByNameExtServiceWrapper;
import com.vellelia.yigo.meta.dataobject.MetaDataObject;
import com.vellelia.yigo.meta.dataobject.MetaTable;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.struct.datatable.ColumnInfo;
import com.vellelia.yigo.struct.datatable.DataTable;
import com.vellelia.yigo.struct.document.Document;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 操作类服务
 */
public class DataLogOperateService implements IStaticMethodByNameExtServiceWrapper {

    /**
     * Keys of the header and detail tables inside the context document that compareData fills with
     * results.
     */
    private static final String YBS_DATALOG_DOCDIFF_DATAOBJECT = "YBS_DataLog_DocDiff";
    private static final String YBS_DATALOG_DIFFDETAIL_DATAOBJECT = "YBS_DataLog_DiffDetail";
    /**
     * SimpleDateFormat is not thread-safe, so every parse and format on this shared instance is
     * wrapped in synchronized (sdf).
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");

    /**
     * 比较数据。
     *
     * @param _context       环境变量。
     * @param docID       数据OID。
     * @param currentDocVerId 当前日志版本。
     * @param diffDocVerId  比较日志版本，默认上一个日志版本。
     * @param tableKey 表Key，为空，代表所有表。
     * @param fieldKey 字段Key，为空，代表所有字段。
     */
    public static Document compareData(DefaultContext _context, String docID, String currentDocVerId, String diffDocVerId, String tableKey,
                                       String fieldKey) throws Throwable {
        //获取明细和头数据结构
        synchronized (sdf) {
            // The proxy expects the version as an epoch-millisecond string, not the formatted
            // text. A value not matching the pattern makes parse throw, and the exception
            // propagates.
            currentDocVerId = String.valueOf(sdf.parse(currentDocVerId).getTime());
        }
        DataTable dtlDt = _context.getDocument().get(YBS_DATALOG_DIFFDETAIL_DATAOBJECT);
        DataTable headDt = _context.getDocument().get(YBS_DATALOG_DOCDIFF_DATAOBJECT);
        //获取数据日志数据
        DataTable ybsLogDt = ErpDataLogServiceProxy.getInstance().queryDiffDoc(_context, docID, currentDocVerId, diffDocVerId);
        // 根据详细条件进行比较。
        dtlDt.clear();
        // Both tables are cleared first, so results of an earlier comparison on the same document
        // are not mixed with the new ones.
        headDt.clear();
        // CompareDataServiceUtil fills detail and header rows from the log rows, filtered by
        // tableKey and fieldKey. The same context document is then returned.
        CompareDataServiceUtil.compareData(_context, dtlDt, headDt, ybsLogDt, tableKey, fieldKey);
        return _context.getDocument();
    }

    @Override
    public String getName() {
        return "DataLogOperateService";
    }

    /**
     * 快速生成表Key
     *
     * @param context 环境变量。
     * @param formKey 表单Key。
     * @return 表Key组
     * @throws Throwable
     */
    public static DataTable advanceGetTableKey(DefaultContext context, String formKey) throws Throwable {
        // Both columns get the same table key, one row per persisted table of the form's data
        // object.
        DataTable dt = new DataTable();
        // 1002：字符串类型
        dt.getMetaData().addColumn(new ColumnInfo("key", 1002));
        dt.getMetaData().addColumn(new ColumnInfo("value", 1002));
        dt.beforeFirst();
        // 收集数据对象中需要持久化的表。
        MetaDataObject dataObject = context.getVE().getMetaFactory().getMetaForm(formKey).getDataSource().getDataObject();
        for (MetaTable tableMeta : dataObject.getTableCollection()) {
            String tableKey = tableMeta.getKey();
            // Tables that are not persisted have no stored data to compare, so they are left out
            // of the list.
            if (tableMeta.isPersist()) {
                dt.append();
                dt.setString("key", tableKey);
                dt.setString("value", tableKey);
            }
        }
        return dt;
    }

    /**
     * 获取数据日志差异版本。
     * @param context     环境变量。
     * @param dataKey     表。
     * @param docOid      数据。
     * @param currentDocVerId 版本。
     * @return 可比较的版本列表
     * @throws Throwable
     */
    public static DataTable diffVerSelect(DefaultContext context, String dataKey, String docOid, String currentDocVerId)
            throws Throwable {
        // Same text-to-milliseconds conversion as in compareData, done before the blank check, so
        // a bad version string throws even when docOid is blank.
        synchronized (sdf) {
            currentDocVerId = String.valueOf(sdf.parse(currentDocVerId).getTime());
        }
        DataTable dt = new DataTable();
        // When docOid is blank, the returned table has no columns and no rows.
        if (!ErpDataLogUtil.isBlankStr(docOid)) {
            List<Long> diffList = ErpDataLogServiceProxy.getInstance().diffVerSelect(dataKey, Long.parseLong(docOid), currentDocVerId);
            // 1010：长整型，1002：字符串类型
            dt.getMetaData().addColumn(new ColumnInfo("key", 1010));
            dt.getMetaData().addColumn(new ColumnInfo("value", 1002));
            dt.beforeFirst();
            // Each version's millisecond value becomes the key, and its formatted text becomes the
            // value. That text is the form compareData parses back.
            for (Long diff : diffList) {
                dt.append();
                dt.setLong("key", diff);
                synchronized (sdf) {
                    dt.setString("value", sdf.format(new Date(diff)));
                }
            }
        }
        return dt;
    }

    /**
     * Inverse of the parse step: renders a millisecond version in the same pattern the other
     * methods accept.
     */
    public static String formatCurrentVersion(DefaultContext context, Long docVerId) {
        synchronized (sdf) {
            return sdf.format(new Date(docVerId));
        }
    }
}
