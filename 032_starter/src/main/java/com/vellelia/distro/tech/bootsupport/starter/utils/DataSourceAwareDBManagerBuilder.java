/*
 * Builds an IDBManager for a new connection taken from a DataSource. The connection is wrapped in
 * WrappedConnection and given a transaction isolation level. Auto-commit is then turned off, a
 * manager class is chosen by the numeric database type, and the result is wrapped in
 * WrappedDBManager. A fresh random instance id is passed to both wrappers so they belong together.
 * The int overload builds a minimal connection profile holding only the type and a derived key.
 */
package com.vellelia.distro.tech.bootsupport.starter.utils;

import com.vellelia.distro.tech.bootsupport.starter.wrapper.WrappedConnection;
import com.vellelia.distro.tech.bootsupport.starter.wrapper.WrappedDBManager;
import com.vellelia.distro.tech.commons.basis.MiscUtil;
import com.vellelia.distro.tech.commons.basis.flightrecord.utils.YFRUtils;
import com.vellelia.yes.mid.connection.ConnectionProfile;
import com.vellelia.yes.mid.connection.dbmanager.DB2DBManager;
import com.vellelia.yes.mid.connection.dbmanager.DMDBManager;
import com.vellelia.yes.mid.connection.dbmanager.EsgynDBManager;
import com.vellelia.yes.mid.connection.dbmanager.GaussDBManager;
import com.vellelia.yes.mid.connection.dbmanager.HighGoDBManager;
import com.vellelia.yes.mid.connection.dbmanager.KingbaseManager;
import com.vellelia.yes.mid.connection.dbmanager.MyCatDBManager;
import com.vellelia.yes.mid.connection.dbmanager.MySqlClusterDBManager;
import com.vellelia.yes.mid.connection.dbmanager.MySqlDBManager;
import com.vellelia.yes.mid.connection.dbmanager.OracleDBManager;
import com.vellelia.yes.mid.connection.dbmanager.PostgreSQLDBManager;
import com.vellelia.yes.mid.connection.dbmanager.ShenTongDBManager;
import com.vellelia.yes.mid.connection.dbmanager.SqlServerDBManager;
import com.vellelia.yes.mid.connection.dbmanager.SqliteDBManager;
import com.vellelia.yigo.mid.connection.IConnectionProfile;
import com.vellelia.yigo.mid.connection.IDBManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.UUID;

import javax.sql.DataSource;

import org.slf4j.event.Level;

public class DataSourceAwareDBManagerBuilder {
    /**
     * Convenience entry for callers that know only the numeric type; the profile is synthesized by
     * buildConnectionProfile.
     */
    public static IDBManager getDBManager(int dbType, DataSource dataSource, Level logLevel,
            boolean dbTraceCacheEnabled, boolean execTimeoutControlEnabled) throws Throwable {
        return getDBManager(buildConnectionProfile(dbType), dataSource, logLevel,
                dbTraceCacheEnabled, execTimeoutControlEnabled);
    }

    public static IDBManager getDBManager(IConnectionProfile connectionProfile, DataSource dataSource, Level logLevel,
            boolean dbTraceCacheEnabled, boolean execTimeoutControlEnabled) throws Throwable {
        // A new id is made on every call and given to both the connection wrapper and the manager
        // wrapper, tying them to one instance.
        String instanceId = UUID.randomUUID().toString();
        Connection connection = getConnection(instanceId, dataSource, dbTraceCacheEnabled, execTimeoutControlEnabled);
        // Throws UnsupportedOperationException for an unmatched type. The connection, open by
        // then, is closed before the error passes on.
        IDBManager dbManager;
        try {
            dbManager = getDBManager(connectionProfile, connection);
        } catch (Throwable t) {
            try {
                connection.close();
            } catch (SQLException closeEx) {
                t.addSuppressed(closeEx);
            }
            throw t;
        }
        dbManager.setKey(connectionProfile.getKey());
        // The timeout-control flag reaches both wrappers: the connection here and the manager at
        // creation in getConnection.
        WrappedDBManager wdbm = new WrappedDBManager(dbManager, instanceId, execTimeoutControlEnabled);
        wdbm.setLogLevel(logLevel);
        return wdbm;
    }

    private static Connection getConnection(String instanceId, DataSource datasource, boolean dbTraceCacheEnabled,
            boolean execTimeoutControlEnabled) throws SQLException {
        Connection conn = null;

        MiscUtil.$assert(null == datasource, "未配置有效的数据源,系统无法使用 ");
        // The underlying connection comes straight from the DataSource. It is wrapped with the
        // data source id from YFRUtils and the trace-cache and timeout flags.
        conn = new WrappedConnection(YFRUtils.getDatasourceId(datasource), datasource.getConnection(), instanceId,
                dbTraceCacheEnabled, execTimeoutControlEnabled);
        // 设置事务隔离级别, 不支持时退回到 READ_UNCOMMITTED
        try {
            // READ_COMMITTED is tried first; any exception moves on to the READ_UNCOMMITTED
            // attempt.
            conn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
        } catch (Exception ex) {
            try {
                conn.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
            } catch (Exception ex2) {
                // If the fallback also fails, the connection is closed so it is not left open. The
                // second exception propagates and the first is dropped.
                conn.close();
                throw ex2;
            }
        }

        return conn;
    }

    private static IDBManager getDBManager(IConnectionProfile connectionProfile, Connection conn) throws Throwable {
        /**
         * 要求关闭connection 自动提交事务
         * 默认 true
         */
        conn.setAutoCommit(false);

        IDBManager dbm = null;
        int dbType = -1;
        if (connectionProfile != null && connectionProfile.getDBType() != 0) {
            dbType = connectionProfile.getDBType();
        }
        // Each supported number selects the manager class paired with it. For example, 4 builds a
        // MySqlDBManager, while 5 has no case and throws "DBType:5, no match! Unsupport db
        // connection!".
        switch (dbType) {
        case 1:
            dbm = new SqlServerDBManager(connectionProfile, conn);
            break;
        case 2:
            dbm = new OracleDBManager(connectionProfile, conn);
            break;
        case 3:
            dbm = new DB2DBManager(connectionProfile, conn);
            break;
        case 4:
            dbm = new MySqlDBManager(connectionProfile, conn);
            break;
        case 6:
            dbm = new MySqlClusterDBManager(connectionProfile, conn);
            break;
        case 7:
            dbm = new SqliteDBManager(connectionProfile, conn);
            break;
        case 8:
            dbm = new DMDBManager(connectionProfile, conn);
            break;
        case 9:
            dbm = new MyCatDBManager(connectionProfile, conn);
            break;
        case 10:
            dbm = new PostgreSQLDBManager(connectionProfile, conn);
            break;
        case 11:
            dbm = new HighGoDBManager(connectionProfile, conn);
            break;
        case 12:
            dbm = new GaussDBManager(connectionProfile, conn);
            break;
        case 13:
            dbm = new KingbaseManager(connectionProfile, conn);
            break;
        case 14:
            dbm = new EsgynDBManager(connectionProfile, conn);
            break;
        case 15:
            dbm = new ShenTongDBManager(connectionProfile, conn);
            break;
        default:
            throw new UnsupportedOperationException("DBType:" + dbType + ", no match! Unsupport db connection!");
        }
        dbm.setKey(connectionProfile.getKey());
        return dbm;
    }

    /**
     * 只包含数据库类型主键
     */
    private static IConnectionProfile buildConnectionProfile(int dbType) {
        ConnectionProfile cp = new ConnectionProfile();
        cp.setDBType(dbType);
        // The key is derived from the type alone, so type 4 gives "DBTYPE_AUTO_4", and every call
        // with the same type shares that key.
        cp.setKey("DBTYPE_AUTO_" + dbType);
        return cp;
    }
}
