/*
 * Recovers a MySQL connection after a statement timeout by rolling back its open transaction.
 * prepare does nothing, and recover never throws.
 */
package com.vellelia.distro.tech.bootsupport.starter.execctl.impl.recoverers;

import com.vellelia.distro.tech.bootsupport.starter.execctl.recovery.IConnectionRecoverer;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MySQL 语句超时后恢复连接: 超时被中止的语句所在事务回滚, 使连接可以继续使用
 */
public class MySqlStatementTimeoutRecoverer implements IConnectionRecoverer {
    private static final Logger log = LoggerFactory.getLogger(MySqlStatementTimeoutRecoverer.class);

    @Override
    public void prepare(Connection conn) {
    }

    @Override
    public void recover(Connection conn) {
        try {
            // The rollback runs only on an open connection in manual-commit mode. In autocommit
            // mode there is no open transaction to undo.
            if (!conn.isClosed() && !conn.getAutoCommit()) {
                conn.rollback();
            }
            // This warning is logged even when no rollback was needed.
            log.warn("数据库连接 {} 语句执行超时, 已回滚当前事务 .", conn);
        } catch (SQLException e) {
            // An SQLException from isClosed, getAutoCommit or rollback is only logged, so the
            // caller's own error handling goes on undisturbed.
            log.error("数据库连接 " + conn + " 语句执行超时后恢复失败: " + e.getMessage(), e);
        }
    }
}
