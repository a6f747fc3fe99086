/*
 * Reads and writes data-diff log rows in the YBS_DataLog_Diff table. saveDataDiffLog and the
 * lookups that take no caller context run their SQL inside SessionUtils.processWithContext, while
 * the others use the passed context's DBManager. Paged viewing builds one filter query in
 * getQuerySql and reuses it as a subquery for both the page rows (queryDataLogData) and the total
 * (getCount), so both see the same filters. The query methods rethrow database failures as
 * RuntimeException with the cause attached.
 */
package com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.service.impl;

import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.service.ErpDataLogService;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.struc.DataLogDiffVO;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.struc.DataLogViewCondition;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.struc.DiffDataJson;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.struc.ErpDataLogDiffVO;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.util.ErpDataLogUtil;
import com.vellelia.distro.tech.commons.basis.data.PagingSearchResult;
import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.DataUtils;
import com.vellelia.distro.tech.yigosupport.extension.utils.yigo.SessionUtils;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class BasicErpDataLogService implements ErpDataLogService {

    @Override
    public void saveDataDiffLog(DataLogDiffVO vo) {
        // No context is passed in, so the insert runs in one supplied by
        // SessionUtils.processWithContext.
        SessionUtils.processWithContext(null, ctx -> {
            String sql = "INSERT INTO YBS_DataLog_Diff("
                    + "  OID,OperID,OptTime,FormKey, "
                    + " FormCaption,DataKey,DataName,DocOID, "
                    + " DocVERID,DocNo,DocStatus,DocJsonFilePath, "
                    + " TraceId,SpanId,ParentSpanId,OptTimeStamp "
                    + " ) VALUES ( "
                    + " ?,?,?,?, "
                    + " ?,?,?,?, "
                    + " ?,?,?,?, "
                    + " ?,?,?,?)";
            // Each log row gets a fresh OID from the context.
            Long oid = ctx.applyNewOID();
            // Parameters follow the column list in order; the last one, OptTimeStamp, is OptTime
            // in epoch milliseconds, so a null OptTime fails here with NullPointerException.
            ctx.getDBManager().execPrepareUpdate(sql,
                    new Object[]{oid,  vo.getOperID(), vo.getOptTime(), vo.getFormKey(), vo.getFormCaption(),
                                vo.getDataKey(), vo.getDataObjName(), vo.getDocOID(),  vo.getDocVerID(), vo.getDocNo(),
                                vo.getDocStatus(), vo.getDocJsonFilePath(), vo.getTraceId(), vo.getSpanId(), vo.getParentSpanId(),
                                vo.getOptTime().getTime()});
            // The callback yields a value, but the insert has none to give, so it returns null.
            return null;
        });
    }
   
    @Override
    public PagingSearchResult<DataTable> queryDataLogView(DefaultContext ctx, DataLogViewCondition dataLogViewCondition) {
        DataTable dataTable = null;
        PagingSearchResult<DataTable> pageResult = null;
        try {
            // Empty table with the view's columns; queryDataLogData appends the page rows into it.
            DataTable ybsDataLogTable = DataUtils.createEmptyDataTable(ctx,YBS_DATALOG_CHVER_VIEW,YBS_DATALOG_CHVER_VIEW);
            dataTable = queryDataLogData(ctx, dataLogViewCondition, ybsDataLogTable);
            // Page number is one-based: startRow 40 with pageSize 20 gives 40/20+1 = 3, and
            // startRow 45 also gives 3 through integer division; a pageSize of 0 throws
            // ArithmeticException, which is rethrown below.
            int pageNo = dataLogViewCondition.getStartRow() / dataLogViewCondition.getPageSize() + 1;
            // The total comes from a separate count over the same filter query, run in its own
            // context.
            pageResult = new PagingSearchResult<DataTable>(pageNo, dataLogViewCondition.getPageSize(), getCount(dataLogViewCondition));
            pageResult.setData(dataTable);
        } catch (Throwable throwable) {
            throw new RuntimeException("query datalog failed!", throwable);
        }
        return pageResult;
    }

    
    /*
    返回比较版次文件的路径
    */
    @Override
    public DataTable queryDiffDoc(DefaultContext ctx, String docId, String currentDocVerId,String diffDocVerId) {
        // The 1=1 lets each optional condition start with AND; conditions are appended only when
        // their values are present, and params are added in the same order as their placeholders.
        String sql="SELECT DocJsonFilePath,DocVERID, OperID FROM YBS_DataLog_Diff y where 1=1 ";
        List<Object> params = new ArrayList<>();
        String docOid = "";
        // A blank docId leaves the query unrestricted by document.
        if (!StringUtils.isBlank(docId)) {
            docOid = " AND y.DocOID = ?";
            params.add(docId);
        }
        String docVersionCond="";
        // Without a comparison version, only currentDocVerId is matched; with one, the range
        // excludes the older version and includes the current one: current 5 and diff 2 give
        // versions 3, 4 and 5, ascending.
        if (StringUtils.isBlank(diffDocVerId)) {
        	docVersionCond=" AND y.DocVERID = ?";
        	params.add(currentDocVerId);
		}else {
			docVersionCond= "  AND y.DocVERID <= ? AND y.DocVERID > ?";
			params.add(currentDocVerId);
			params.add(diffDocVerId);
		}
        sql+=docOid+ docVersionCond+" ORDER BY y.DocVERID ASC ";
        DataTable dataTable=null;
        try {
            dataTable = ctx.getDBManager().execPrepareQuery(sql, params.toArray());
        } catch (Throwable throwable) {
            throw new RuntimeException("query diff log failed!", throwable);
        }
        return dataTable;
    }
    
	@Override
	public List<Long> diffVerSelect(String dataKey, Long docOid, String currentDocVerId) {
		return SessionUtils.processWithContext(null, ctx -> {
			// Lists each earlier version once, newest first: stored versions 1, 2, 2, 3 with
			// current 4 give [3, 2, 1].
			String sql = "select DocVERID from YBS_DataLog_Diff where DataKey = ? and DocOID=? and DocVERID < ?  group by DocVERID ORDER BY DocVERID DESC ";
	        DataTable table = null;
	        try {
	        		table = ctx.getDBManager().execPrepareQuery(sql,dataKey,docOid,currentDocVerId);
	        } catch (Throwable throwable) {
	            throw new RuntimeException("query datalog different version failed!", throwable);
	        }
	        List<Long> diffList=new ArrayList<Long>();
	        for (int i = 0; i < table.size(); i++) {
	        	diffList.add(table.getLong(i, "DocVERID"));
			}
	        return diffList;
		});
	}

    private int getCount(DataLogViewCondition dataLogViewCondition) {
        return SessionUtils.processWithContext(null, ctx -> {
            // The inner query inlines all filter values, so the count runs with no bound
            // parameters.
            String sql = "SELECT COUNT(OID) count FROM (" + getQuerySql(dataLogViewCondition) + ") t WHERE 1=1 ";
            DataTable table = null;
            try {
                table = ctx.getDBManager().execPrepareQuery(sql);
            } catch (Throwable throwable) {
                throw new RuntimeException("query datalog total count failed!", throwable);
            }
            // Reads the total through its alias count.
            return table.getInt("count");
        });
    }

    /**
     *  根据OID获取DataLog的差异集合
     * @param ctx 上下文
     */
    @Override
    public List<ErpDataLogDiffVO> getErpDataDiff(DefaultContext ctx,String formKey,long docOid) {
        // Rows come newest version first, and each row's DocJsonFilePath is loaded and parsed
        // through ErpDataLogUtil.getDataJson, one call per row.
        String sql="SELECT OperId,OptTime,DocVerID,DocJsonFilePath FROM YBS_DataLog_Diff WHERE 1=1 ";
        String sqlCond = "";
        List<Object> params = new ArrayList<>();
        String formKeyCond = "";
        // A blank formKey drops the form filter.
        if (!ErpDataLogUtil.isBlankStr(formKey)) {
            formKeyCond = " AND FORMKEY = ?";
            params.add(formKey);
        }
        // docOid is inlined as a number and dropped only below -1: -2 returns rows of all
        // documents, while -1 still filters on DOCOID = -1.
        String docOidCond = docOid < -1L? "":  " AND DOCOID ="+docOid ;
        sqlCond = formKeyCond+docOidCond;
        String orderCond = " ORDER BY DocVerID DESC";
        sql +=sqlCond+orderCond;
        try {
            DataTable dataTable = ctx.getDBManager().execPrepareQuery(sql, params.toArray());
            List<ErpDataLogDiffVO> erpDataLogDiffVOList=new ArrayList<>(dataTable.size());
            for (int i = 0; i < dataTable.size(); i++) {
                ErpDataLogDiffVO erpDataLogDiffVO=new ErpDataLogDiffVO();
                String path = dataTable.getString(i, "DocJsonFilePath");
                Long operId = dataTable.getLong(i, "OperId");
                Long version = dataTable.getLong(i, "DocVerID");
                Date optTime = dataTable.getDateTime(i, "OptTime");
                DiffDataJson diffDataJson = ErpDataLogUtil.getDataJson(ctx,path);
                erpDataLogDiffVO.setDiffDataJson(diffDataJson);
                // DocOid on each result is the argument, not a value read from the row.
                erpDataLogDiffVO.setDocOid(docOid);
                erpDataLogDiffVO.setVersion(version);
                erpDataLogDiffVO.setOperId(operId);
                erpDataLogDiffVO.setOptTime(optTime);
                erpDataLogDiffVOList.add(erpDataLogDiffVO);
            }
            return erpDataLogDiffVOList;
        } catch (Throwable throwable) {
            // The cause's message is appended to the text, and the cause is kept.
            throw new RuntimeException("query erp data diff log error" +throwable.getMessage(),throwable);
        }
    }

    private DataTable queryDataLogData(DefaultContext ctx, DataLogViewCondition dataLogViewCondition,
            DataTable ybsDataLogTable) throws Throwable {
        // Wraps the shared filter query and picks the display columns; DataUtils.pageQuery orders
        // by OptTime DESC and is given startRow and startRow + pageSize as row bounds, for example
        // 20 and 40.
        String sql = "SELECT  OptTime, OperID, FormKey, FormCaption, DataKey, DataName, DocOID, DocVERID, DocNo, DocStatus,DocJsonFilePath,TraceId,SpanId,ParentSpanId  FROM ("
                + getQuerySql(dataLogViewCondition) + ") a WHERE 1=1 ";
        DataTable currentTable = DataUtils.pageQuery(ctx, sql,"OptTime DESC",true,dataLogViewCondition.getStartRow(),dataLogViewCondition.getStartRow() + dataLogViewCondition.getPageSize(), null);
        // Rewinds the cursor so the first next() lands on the first row.
        currentTable.beforeFirst();
        while (currentTable.next()) {
            // One target row is appended per result row, and values are then copied by matching
            // column key.
            ybsDataLogTable.append();
            int colsize = ybsDataLogTable.getMetaData().getColumnCount();// 字段长度
            for (int colIdx = 0; colIdx < colsize; colIdx++) {
                int colDatatype = ybsDataLogTable.getMetaData().getColumnInfo(colIdx).getDataType();// 字段类型
                String colName = ybsDataLogTable.getMetaData().getColumnInfo(colIdx).getColumnKey();// 字段key
                // OID and SelectField are never copied from the query.
                if ("OID".equals(colName) || "SelectField".equals(colName))
                    continue;
                // The column's data type code picks the getter and setter pair; 1000 and any
                // unlisted code leave the column unset.
                switch (colDatatype) {
                    case 1000:
                        break;
                    case 1001:
                        ybsDataLogTable.setInt(colName, currentTable.getInt(colName));
                        break;
                    case 1002:
                        ybsDataLogTable.setString(colName, currentTable.getString(colName));
                        break;
                    case 1010:
                        ybsDataLogTable.setLong(colName, currentTable.getLong(colName));
                        break;
                    case 1003:
                    case 1004:
                        ybsDataLogTable.setDateTime(colName, currentTable.getDateTime(colName));
                        break;
                    default:
                        break;
                }
            }
        }
        return ybsDataLogTable;
    }

    // 转义SQL字符串字面量中的单引号
    private static String escapeSqlLiteral(String value) {
        // Doubles each single quote, so a value such as O'Neil becomes O''Neil inside the quoted
        // LIKE pattern; a null value throws NullPointerException, and getQuerySql calls this only
        // after isBlankStr rejects blanks.
        return value.replace("'", "''");
    }

    // 操作员ID按数值拼接
    private static String joinOperIds(List<String> operList) {
        // Each entry is trimmed and parsed, so ["1", " 2"] joins to "1,2"; an entry that is not
        // numeric throws NumberFormatException.
        List<Long> ids = new ArrayList<Long>(operList.size());
        for (String operId : operList) {
            ids.add(Long.valueOf(operId.trim()));
        }
        return StringUtils.join(ids, ",");
    }

    private String getQuerySql(DataLogViewCondition dataLogViewCondition) {
        // A new formatter is created on each call; times are rendered as yyyy-MM-dd HH:mm:ss text
        // inside the SQL.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String beginDate="";
        String endDate="";
        if(null!=dataLogViewCondition.getBeginTime()){
            beginDate=sdf.format(dataLogViewCondition.getBeginTime());
        }
        if(null!=dataLogViewCondition.getEndTime()){
            endDate=sdf.format(dataLogViewCondition.getEndTime());
        }
        // Both time bounds are exclusive, and a missing bound adds no condition.
        String beginTimeCond = ErpDataLogUtil.isBlankStr(beginDate) ? "": " AND OptTime > '" + beginDate + "'";
        String endTimeCond = ErpDataLogUtil.isBlankStr(endDate) ?"":  " AND OptTime < '" + endDate + "'";
        // Text filters are contains-matches: formKey Sale becomes FormKey like '%Sale%'.
        String formKeyCond = ErpDataLogUtil.isBlankStr(dataLogViewCondition.getFormKey()) ? "" : " AND FormKey  like  '%" + escapeSqlLiteral(dataLogViewCondition.getFormKey()) + "%'";
        String formCaptionCond = ErpDataLogUtil.isBlankStr(dataLogViewCondition.getFormCaption()) ? "" : " AND FormCaption like  '%" + escapeSqlLiteral(dataLogViewCondition.getFormCaption()) + "%'";
        String docNoCond = ErpDataLogUtil.isBlankStr(dataLogViewCondition.getDocNo()) ? "" :  " AND DocNo like  '%" + escapeSqlLiteral(dataLogViewCondition.getDocNo()) + "%'";
        String operIdCond = "";
        List<String> operList = dataLogViewCondition.getOperaterIdList();
        // A null or empty operator list adds no condition.
        if (null != operList && operList.size() > 0) {
            operIdCond = " AND OperID IN (" + joinOperIds(operList) + ")";
        }
        String sqlCond = beginTimeCond + endTimeCond + formKeyCond + formCaptionCond + docNoCond + operIdCond;
        // Every value is inlined, so the returned query takes no parameters and can be wrapped as
        // a subquery by getCount and queryDataLogData.
        return "SELECT OID,OptTime,OperID,DocOID,DocVERID,DocJsonFilePath,DocStatus,DocNo,FormKey,FormCaption,DataKey,DataName,TraceId,SpanId,ParentSpanId FROM YBS_DataLog_Diff WHERE 1=1 "
                + sqlCond;
    }
}
