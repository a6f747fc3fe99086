/*
 * Checks MySQL replica health for the read-only database check. doCheck runs show slave status on
 * the context's connection. An empty result yields ERROR with a check-failed message; otherwise
 * MysqlDBWatchData reads the replication columns, decides OK or ERROR against the configured delay
 * threshold and builds a localized reason. The result's reason, a multi-line description and the
 * status are copied into a DBWatchData.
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

import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MySQLDBWatcher implements IDBWatcher {

    private static final Logger logger = LoggerFactory.getLogger(MySQLDBWatcher.class);

    @Override
    public DBWatchData doCheck(DefaultContext context, final ReadOnlyDbCheckConfig config) throws Throwable {

        String sql = "show slave status";
        IDBManager dbManager = context.getDBManager();

        DataTable dt = dbManager.execPrepareQuery(sql, new Object[0]);
        MysqlDBWatchData mysqlDBWatchData = null;
        // No rows means the server reports no replication setup, so there are no values to read
        // and the check fails with the trace id in its message.
        if (dt.size() != 0) {
            mysqlDBWatchData = new MysqlDBWatchData(dt, config.getReplicationDelayThresholdS());
        } else {
            mysqlDBWatchData = MysqlDBWatchData.ERROR(dbErrI18N());
        }

        return new DBWatchData(mysqlDBWatchData.getReason(), mysqlDBWatchData.getDescription(), mysqlDBWatchData.getStatus());
    }

    @Override
    public boolean support(int dbType) {
        // Only database type code 4 is handled by this watcher.
        return (dbType == 4);
    }

    private String dbErrI18N() {
        // The check-failed message gets the current trace id as its only argument.
        return StringTable.i18N(null, StringTable.MSG_DB_READONLY_CHECK_FAILD, TraceUtil.getTraceId());
    }

    /**
     * Holds one show slave status row plus the verdict derived from it. Fields start as unkown or
     * -1, so a description built from the ERROR factory, which reads no row, still prints every
     * line.
     */
    static class MysqlDBWatchData {
        private String masterHost = "unkown";
        private int masterPort = -1;
        private String masterLogFile = "unkown";
        private int readMasterLogPos = -1;
        private String relayLogFile = "unkown";
        private int relayLogPos = -1;
        private int execMasterLogPos = -1;
        private String slaveIOState = "unkown";
        private String slaveSQLRunningState = "unkown";
        private int lastIOErrno = -1;
        private String lastIOError = "unkown";
        private String lastIOErrorTimestamp = "unkown";
        private int lastSQLErrno = -1;
        private String lastSQLError = "unkown";
        private String lastSQLErrorTimestamp = "unkown";
        private int secondsBehindMaster = -1;
        private int delayThreshold = -1;
        private String reason;
        /**
         * ERROR by default, so any instance built without a passing row reports failure.
         */
        private DBReadOnlyStatus status = DBReadOnlyStatus.ERROR;

        private MysqlDBWatchData() {

        }

        /**
         * Reads the columns by their show slave status names, then picks the status. Both
         * Slave_IO_Running and Slave_SQL_Running must equal yes, ignoring case, for OK, and lag
         * above the threshold still fails. For example, a threshold of 30 with 45 seconds behind
         * gives ERROR with the delay reason, while 30 behind gives OK because the test is strictly
         * greater.
         */
        public MysqlDBWatchData(DataTable dt, final int delayThreshold) throws SQLException {
            this.slaveIOState = dt.getString("Slave_IO_Running");
            this.slaveSQLRunningState = dt.getString("Slave_SQL_Running");
            this.masterHost = dt.getString("Master_Host");
            this.masterPort = dt.getInt("Master_Port");
            this.masterLogFile = dt.getString("Master_Log_File");
            this.readMasterLogPos = dt.getInt("Read_Master_Log_Pos");
            this.relayLogFile = dt.getString("Relay_Log_File");
            this.relayLogPos = dt.getInt("Relay_Log_Pos");
            this.execMasterLogPos = dt.getInt("Exec_Master_Log_Pos");
            this.lastIOErrno = dt.getInt("Last_IO_Errno");
            this.lastIOError = dt.getString("Last_IO_Error");
            this.lastIOErrorTimestamp = dt.getString("Last_IO_Error_Timestamp");
            this.lastSQLErrno = dt.getInt("Last_SQL_Errno");
            this.lastSQLError = dt.getString("Last_SQL_Error");
            this.lastSQLErrorTimestamp = dt.getString("Last_SQL_Error_Timestamp");
            this.secondsBehindMaster = dt.getInt("Seconds_Behind_Master");
            this.delayThreshold = delayThreshold;
            if (this.slaveSQLRunningState.equalsIgnoreCase("yes") && this.slaveIOState.equalsIgnoreCase("yes")) {
                if (this.secondsBehindMaster > delayThreshold) {
                    this.status = DBReadOnlyStatus.ERROR;
                    this.reason = i18N4RsyncDelay();
                } else {
                    // No reason is set on OK, so it stays null.
                    this.status = DBReadOnlyStatus.OK;
                }
            } else {
                this.status = DBReadOnlyStatus.ERROR;
                // When a replication thread is not running, the reason comes from the first
                // non-blank source: the last IO error, else the last SQL error, else a generic
                // message.
                if (StringUtils.isNotBlank(this.lastIOError)) {
                    this.reason = i18N4RsyncIOError();
                } else if (StringUtils.isNotBlank(lastSQLError)) {
                    this.reason = i18N4RsyncSqlError();
                } else {
                    this.reason = i18N4RsyncOtherError();
                }
            }
        }

        public String getReason() {
            return reason;
        }

        public DBReadOnlyStatus getStatus() {
            return status;
        }

        /**
         * Builds a framed multi-line block for logs. On OK the reason prints as null, and on the
         * ERROR factory path the placeholder defaults appear.
         */
        public String getDescription() {
            String result = "\n=====================================================\n";
            result += "master sever: " + this.masterHost + ":" + this.masterPort + "\n";
            result += "slave status: " + this.status + "\n";
            result += "error reason:" + this.reason + "\n";
            result += "masterLogFile: " + this.masterLogFile + ", readMasterLogPos: " + this.readMasterLogPos + " \n";
            result += "relayLogFile: " + this.relayLogFile + ", relayLogPos: " + this.relayLogPos + ", execMasterLogPos: " + this.execMasterLogPos + " \n";
            result += "slaveIOState: " + this.slaveIOState + "\n";
            result += "slaveSQLRunningState: " + this.slaveSQLRunningState + ", secondsBehindMaster: " + this.secondsBehindMaster + "\n";
            result += "lastIOErrno: " + this.lastIOErrno + ", lastIOErrorTimestamp: " + this.lastIOErrorTimestamp + "\n";
            result += "lastIOError: " + this.lastIOError + "\n";
            result += "lastSQLErrno: " + this.lastSQLErrno + ", lastSQLErrorTimestamp: " + this.lastSQLErrorTimestamp + "\n";
            result += "lastSQLError: " + this.lastSQLError + "\n";
            result += "=====================================================";
            return result;
        }

        /**
         * Builds a failed result that carries only the given reason; no row is read.
         */
        public static MysqlDBWatchData ERROR(String reason) {
            MysqlDBWatchData data = new MysqlDBWatchData();
            data.reason = reason;
            return data;
        }

        private String i18N4RsyncDelay() {
            // Arguments go in the order threshold, seconds behind, span id, which the delay
            // message's placeholders must follow.
            return StringTable.i18N(null, StringTable.MSG_MYSQL_RSYNC_DELAY, this.delayThreshold, this.secondsBehindMaster, TraceUtil.getSpanId());
        }

        private String i18N4RsyncIOError() {
            // The IO error message takes the error timestamp, the error text and the span id, in
            // that order.
            return StringTable.i18N(null, StringTable.MSG_MYSQL_RSYNC_IO_ERROR, this.lastIOErrorTimestamp, this.lastIOError, TraceUtil.getSpanId());
        }

        private String i18N4RsyncSqlError() {
            return StringTable.i18N(null, StringTable.MSG_MYSQL_RSYNC_SQL_ERROR, this.lastSQLErrorTimestamp, this.lastSQLError, TraceUtil.getSpanId());
        }

        private String i18N4RsyncOtherError() {
            // Used when neither error field has text; only the span id is passed.
            return StringTable.i18N(null, StringTable.MSG_MYSQL_RSYNC_OTHER_ERROR, TraceUtil.getSpanId());
        }
    }
}
