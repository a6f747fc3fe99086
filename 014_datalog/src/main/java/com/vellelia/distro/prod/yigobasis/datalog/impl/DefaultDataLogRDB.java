/*
 * Persists a prepared data log to two relational tables and reads it back for one form's document.
 * saveLog allocates the head OID inside one session context, inserts the head row, then inserts
 * the detail rows through insertDetail with that OID as SOID, all inside the same
 * processWithContext call. Both queries filter by FormKey and DocOID and put the newest operation
 * first. The detail query joins each field row to its head, so the operation time and operator
 * come back with it.
 */
package com.vellelia.distro.prod.yigobasis.datalog.impl;

import com.vellelia.distro.prod.yigobasis.datalog.api.intf.IDataLogDBIO;
import com.vellelia.distro.prod.yigobasis.datalog.api.stuct.BasicDataLog;
import com.vellelia.distro.prod.yigobasis.datalog.api.stuct.DataLogDetail;
import com.vellelia.distro.prod.yigobasis.datalog.api.stuct.DataLogDetail.DataLogFieldDetail;
import com.vellelia.distro.prod.yigobasis.datalog.api.stuct.DataLogHead;
import com.vellelia.distro.prod.yigobasis.datalog.util.DataLogUtil;
import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.SessionUtils;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.util.Collections;

/**
 * 数据日志写入数据库: a head row in YBS_DataLog and, in YBS_DataLogDtl, one row per changed field
 * (one row without a field for a logged row with no changed field), linked by SOID.
 */
public class DefaultDataLogRDB implements IDataLogDBIO {

    /**
     * Both table names are concatenated into every statement below, while all values are bound
     * through placeholders.
     */
    public static final String HEAD_TABLE = "YBS_DataLog";

    public static final String DETAIL_TABLE = "YBS_DataLogDtl";

    @Override
    public void saveLog(BasicDataLog dataLog) throws Exception {
        // The cast throws ClassCastException for any BasicDataLog that is not a DataLogHead,
        // because the getters used below exist only on DataLogHead.
        DataLogHead head = (DataLogHead) dataLog;
        SessionUtils.processWithContext(null, ctx -> {
            // The head OID is taken before anything is written because every detail row needs it
            // as SOID.
            long oid = ctx.applyNewOID();
            // DocOID is bound as a Long built from the head's value, while the queries below bind
            // docID as given.
            ctx.getDBManager().execPrepareUpdate("INSERT INTO " + HEAD_TABLE + " (OID, OperCode, OperName, FormKey, "
                            + "FormCaption, FormType, OptKey, OptType, OptName, OptDesc, DocClusterID, DataObjKey, "
                            + "DataObjName, DocOID, DocNo, OptTime) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    new Object[]{oid, head.getOperCode(), head.getOperName(), head.getFormKey(), head.getFormCaption(),
                            head.getFormType(), head.getOptKey(), head.getOptType(), head.getOptName(),
                            head.getOptDesc(), head.getDocClusterID(), head.getDataObjKey(), head.getDataObjName(),
                            Long.valueOf(head.getDocOID()), head.getDocNo(), head.getOptTime()});
            // A head with a null detail list is still written, as a head row alone.
            if (null != head.getDetailList()) {
                for (DataLogDetail detail : head.getDetailList()) {
                    // A null or empty field map becomes a single null element, so insertDetail
                    // still writes one row for that detail; for example, a detail with 3 fields
                    // gives 3 rows and one with no fields gives 1 row.
                    Iterable<DataLogFieldDetail> fields = null == detail.getLogFieldDetailMap()
                            || detail.getLogFieldDetailMap().isEmpty() ? Collections.singletonList(null)
                            : detail.getLogFieldDetailMap().values();
                    for (DataLogFieldDetail field : fields) {
                        // Each row gets a fresh OID from the same context, and all rows share the
                        // head OID as SOID.
                        insertDetail(ctx, oid, detail, field);
                    }
                }
            }
            // The callback has to return a value, and nothing is needed from it.
            return null;
        });
    }

    /**
     * The row-level values come from detail and the column and value texts from field, or empty
     * strings when field is null; values go through DataLogUtil.toText, so dates get one fixed
     * text form and nulls become empty.
     */
    private static void insertDetail(DefaultContext ctx, long soid, DataLogDetail detail, DataLogFieldDetail field)
            throws Throwable {
        ctx.getDBManager().execPrepareUpdate("INSERT INTO " + DETAIL_TABLE + " (OID, SOID, Sequence, TableKey, "
                        + "TableName, DataOID, DataLineNo, OptType, ColumnKey, ColumnName, OldValue, NewValue, "
                        + "OldValueDisplay, NewValueDisplay) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                new Object[]{ctx.applyNewOID(), soid, detail.getSequence(), detail.getTableKey(), detail.getTableName(),
                        detail.getDataOID(), detail.getDataLineNo(), detail.getOptType(),
                        null == field ? "" : field.getColumnKey(), null == field ? "" : field.getColumnName(),
                        null == field ? "" : DataLogUtil.toText(field.getOldValue()),
                        null == field ? "" : DataLogUtil.toText(field.getNewValue()),
                        null == field ? "" : DataLogUtil.toText(field.getOldValueDisplay()),
                        null == field ? "" : DataLogUtil.toText(field.getNewValueDisplay())});
    }

    @Override
    public DataTable queryViewLog(String formKey, String docID) {
        // Returns head rows only; OID descending breaks ties in OptTime, so operations in the same
        // instant still come out in a fixed order.
        return SessionUtils.processWithContext(null, ctx -> ctx.getDBManager().execPrepareQuery(
                "SELECT * FROM " + HEAD_TABLE + " WHERE FormKey = ? AND DocOID = ? ORDER BY OptTime DESC, OID DESC",
                formKey, docID));
    }

    @Override
    public DataTable queryLogDetail(String formKey, String docID) {
        // Sorts rows by operation, newest first, and within one operation by Sequence, with detail
        // OID as the last tiebreak.
        return SessionUtils.processWithContext(null, ctx -> ctx.getDBManager().execPrepareQuery(
                "SELECT h.OptTime, h.OperCode, h.OperName, d.* FROM " + DETAIL_TABLE + " d JOIN " + HEAD_TABLE
                        + " h ON d.SOID = h.OID WHERE h.FormKey = ? AND h.DocOID = ?"
                        + " ORDER BY h.OptTime DESC, h.OID DESC, d.Sequence, d.OID", formKey, docID));
    }
}
