/*
 * A connection recoverer that does nothing except log a warning in recover.
 */
package com.vellelia.distro.tech.bootsupport.starter.execctl.impl.recoverers;

import com.vellelia.distro.tech.bootsupport.starter.execctl.recovery.IConnectionRecoverer;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 不做恢复, 仅输出警告
 */
public class WarnOnlyConnectionRecoverer implements IConnectionRecoverer {
    private static final Logger log = LoggerFactory.getLogger(WarnOnlyConnectionRecoverer.class);

    /**
     * There is nothing to prepare, because recover makes no change to the connection.
     */
    @Override
    public void prepare(Connection conn) {
    }

    @Override
    public void recover(Connection conn) {
        log.warn("数据库连接 {} 执行出错, 不做恢复处理 .", conn);
    }
}
