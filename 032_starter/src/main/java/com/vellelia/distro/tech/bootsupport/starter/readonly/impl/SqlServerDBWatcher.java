/*
 * Checks SQL Server replication health for the read-only database check by reading the
 * distribution database. doCheck resolves the current database name once and finds the
 * distribution agents whose subscriber is that database. It then looks for rows with a non-zero
 * error_id at those agents' latest history start time. No agents gives ERROR, no error rows gives
 * OK, and otherwise SqlServerDBWatchData turns a row into ERROR with a localized reason.
 */
package com.vellelia.distro.tech.bootsupport.starter.readonly.impl;

import com.vellelia.distro.tech.bootsupport.starter.config.ReadOnlyDbCheckConfig;
import com.vellelia.distro.tech.bootsupport.starter.i18n.StringTable;
import com.vellelia.distro.tech.bootsupport.starter.readonly.intf.IDBWatcher;
import com.vellelia.distro.tech.bootsupport.starter.readonly.struc.DBReadOnlyStatus;
import com.vellelia.distro.tech.bootsupport.starter.readonly.struc.DBWatchData;
import com.vellelia.distro.tech.commons.basis.trace.TraceUtil;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.connection.IDBManager;
import com.vellelia.yigo.struct.datatable.DataTable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlServerDBWatcher implements IDBWatcher {

    private static final Logger logger = LoggerFactory.getLogger(SqlServerDBWatcher.class);

    /**
     * Static, so the name resolved by the first check is cached for every instance and every later
     * call in the process.
     */
    private static String currentDBName = null;


    @Override
    public DBWatchData doCheck(DefaultContext context, final ReadOnlyDbCheckConfig config) throws Throwable {

        IDBManager dbManager = context.getDBManager();
        //若当前数据库连接池的保留的数据库名称为空，则调用数据库操作获取数据库名称
        if(StringUtils.isEmpty(currentDBName)) currentDBName = dbManager.execQuery("select db_name() as dbname").getString(0);
        // 第一步：通过当前数据库操作，找到相应的任务编号
        String sql1 = "select id  as agent_id from distribution.dbo.MSdistribution_agents where subscriber_db= ?";
        // Agent ids are collected as Integer, so the agent_id column must come back as that type
        // or the cast fails.
        DataTable dataTable= dbManager.execPrepareQuery(sql1, new Object[]{currentDBName});
        List<Integer> arrayList=new ArrayList<>();

        int size = dataTable.size();
        for (int i=0;i<size;i++){
            arrayList.add((Integer) dataTable.getRowByIndex(i).getObject("agent_id"));
        }

        SqlServerDBWatchData sqlServerDBWatchData =null;
        if(!(arrayList.isEmpty())){

            // 错误语句, 每个任务编号一个参数
            String agentIds = StringUtils.repeat("?", ",", arrayList.size());
            // agentIds holds one placeholder per agent, so two agents give ?,? in both IN clauses.
            String errLogSql = "select agent_id,runstatus,start_time,error_id,comments from distribution.dbo.MSdistribution_history " +
                    "WHERE error_id!=0 and " +
                    " start_time =(SELECT max(start_time) from distribution.dbo.MSdistribution_history where agent_id in (" + agentIds + ")) " +
                    "and agent_id in (" + agentIds + ")";

            // The id list is added twice because the placeholders appear twice, first in the
            // subquery and then in the outer filter; ids [3, 7] give parameters [3, 7, 3, 7].
            List<Object> paras = new ArrayList<>(arrayList);
            paras.addAll(arrayList);
            DataTable dataTable1=dbManager.execPrepareQuery(errLogSql, paras);
            // No error row at the latest start time is read as healthy replication.
            if(dataTable1.size()==0){
                sqlServerDBWatchData=SqlServerDBWatchData.OK();
            }else {
                sqlServerDBWatchData=new SqlServerDBWatchData(dataTable1);
            }


        }else {
            sqlServerDBWatchData = SqlServerDBWatchData.ERROR(dbAgentErrI18N());
        }

        return new DBWatchData(sqlServerDBWatchData.getReason(), sqlServerDBWatchData.getDescription(), sqlServerDBWatchData.getStatus());
    }



    @Override
    public boolean support(int dbType) {
        // Only database type code 1 is handled by this watcher.
        return (dbType == 1);
    }

    private String dbAgentErrI18N() {
        // The check-failed message gets the cached database name and the trace id, in that order.
        return StringTable.i18N(null, StringTable.MSG_DB_READONLY_CHECK_FAILD, currentDBName,TraceUtil.getTraceId());
    }


    /**
     * 数据库 复制状态检查实体类
     */
    static class SqlServerDBWatchData {
        private final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");

        private int agentId = -1;

        private String startTime = "unkown";

        private Integer errorId = -1;

        private String comments = "unkown";

        private String reason;
        private DBReadOnlyStatus status = DBReadOnlyStatus.ERROR;

        private SqlServerDBWatchData() {

        }


        /**
         * Reads one error row's agent, start time, error id and comments, so when several rows
         * match only one is reported; the result is always ERROR.
         */
        public SqlServerDBWatchData(final DataTable dt) {
            this.agentId = dt.getInt("agent_id");
            this.startTime = this.formatter.format(dt.getDateTime("start_time"));
            this.errorId = dt.getInt("error_id");
            this.comments = dt.getString("comments");
            this.reason = i18NSyncError();
            this.status = DBReadOnlyStatus.ERROR;
        }

        /**
         * Healthy result: status OK with no reason, so the description shows the default
         * placeholders.
         */
        public static SqlServerDBWatchData OK() {
            SqlServerDBWatchData data = new SqlServerDBWatchData();
            data.status = DBReadOnlyStatus.OK;
            return data;
        }

        /**
         * Failed result that carries only the given reason; status stays at its ERROR default.
         */
        public static SqlServerDBWatchData ERROR(String reason) {
            SqlServerDBWatchData data = new SqlServerDBWatchData();
            data.reason = reason;
            return data;
        }

        public String getDescription() {
            String result = "\n=====================================================\n";
            result += "任务编号为: "+this.agentId+"\n";
            result += "执行时间为: "+this.startTime+ " \n";
            result += "错误id: "+this.errorId+ " \n";
            result += "完整错误信息为: "+this.comments+"\n";
            result += "=====================================================";
            return result;
        }


        public String getReason() {
            return reason;
        }

        public DBReadOnlyStatus getStatus() {
            return status;
        }

        private String i18NSyncError() {
            // The sync-error message takes the error id, the formatted start time and the span id,
            // in that order.
            return StringTable.i18N(null, StringTable.MSG_SQLSERVER_RSYNC_ERROR, this.errorId, this.startTime,TraceUtil.getSpanId());
        }
    }
}
