/*
 * Exposes static data-log operations by name through the extension wrapper, for comparing document
 * versions and filling selection lists. Version identifiers are millisecond timestamps shown to
 * users as yyyyMMdd_HHmmss_SSS text. compareData and diffVerSelect parse that text back to
 * milliseconds, while diffVerSelect and formatCurrentVersion format milliseconds as text.
 * SimpleDateFormat keeps mutable state, so each parse or format on the shared instance runs while
 * holding its lock.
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

public class DataLogOperateService implements IStaticMethodByNameExtServiceWrapper {
    /**
     * 版本查询使用的格式化器
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");

    /**
     * 版本比较操作，负责生成差异报告
     */
    public static Document compareData(DefaultContext ctx, String docID, String currentDocVerId, String diffDocVerId, String tableKey, String fieldKey) throws Throwable {
        // 使用yyyyMMdd_HHmmss_SSS格式化器获取当前用户选中的版本执行时间
        synchronized (sdf) {
            // The selected version text becomes epoch milliseconds as a decimal string;
            // diffDocVerId is passed on without parsing.
            currentDocVerId = String.valueOf(sdf.parse(currentDocVerId).getTime());
        }
        DataTable dtlDt = ctx.getDocument().get("YBS_DataLog_DiffDetail");
        DataTable headDt = ctx.getDocument().get("YBS_DataLog_DocDiff");
        DataTable ybsLogDt = ErpDataLogServiceProxy.getInstance().queryDiffDoc(ctx, docID, currentDocVerId, diffDocVerId);
        // Both result tables are emptied so that they hold only this comparison's rows before
        // CompareDataServiceUtil fills them.
        dtlDt.clear();
        headDt.clear();
        CompareDataServiceUtil.compareData(ctx, dtlDt, headDt, ybsLogDt, tableKey, fieldKey);
        return ctx.getDocument();
    }

    @Override
    public String getName() {
        return "DataLogOperateService";
    }

    public static DataTable advanceGetTableKey(DefaultContext ctx, String formKey) throws Throwable {
        DataTable dt = new DataTable();
        dt.getMetaData().addColumn(new ColumnInfo("key", 1002));
        dt.getMetaData().addColumn(new ColumnInfo("value", 1002));
        dt.beforeFirst();
        MetaDataObject dataObject = ctx.getVE().getMetaFactory().getMetaForm(formKey).getDataSource().getDataObject();
        for (MetaTable tableMeta : dataObject.getTableCollection()) {
            String tableKey = tableMeta.getKey();
            // Only persisted tables are offered; both columns carry the table key, so the list
            // shows and returns the same text.
            if (tableMeta.isPersist()) {
                dt.append();
                dt.setString("key", tableKey);
                dt.setString("value", tableKey);
            }
        }
        return dt;
    }

    public static DataTable diffVerSelect(DefaultContext ctx, String dataKey, String docOid, String currentDocVerId) throws Throwable {
        // 使用yyyyMMdd_HHmmss_SSS格式化器获取当前用户选中的版本执行时间
        synchronized (sdf) {
            currentDocVerId = String.valueOf(sdf.parse(currentDocVerId).getTime());
        }
        DataTable dt = new DataTable();
        // For a blank or "null" docOid the table has no columns and no rows; otherwise docOid must
        // parse as a long.
        if(!ErpDataLogUtil.isBlankStr(docOid)){
            List<Long> diffList = ErpDataLogServiceProxy.getInstance().diffVerSelect(dataKey,Long.parseLong(docOid),currentDocVerId);
            dt.getMetaData().addColumn(new ColumnInfo("key", 1010));
            dt.getMetaData().addColumn(new ColumnInfo("value", 1002));
            dt.beforeFirst();
            for (Long diff : diffList) {
                dt.append();
                dt.setLong("key", diff);
                synchronized (sdf) {
                    // Each row pairs a version in milliseconds with its label, in the same format
                    // that compareData and diffVerSelect parse.
                    dt.setString("value", sdf.format(new Date(diff)));
                }
            }
        }
        return dt;
    }

    public static String formatCurrentVersion(DefaultContext ctx, Long docVerId) {
        synchronized (sdf) {
            // Formats a millisecond version id as its display text, the reverse of the parse in
            // compareData.
            return sdf.format(new Date(docVerId));
        }
    }
}
