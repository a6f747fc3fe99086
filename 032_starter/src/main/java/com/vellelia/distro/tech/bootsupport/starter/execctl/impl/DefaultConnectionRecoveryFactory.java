/*
 * Chooses how a JDBC connection is recovered after a failure: a SQLTimeoutException on database
 * type 4 gets MySqlStatementTimeoutRecoverer, and every other case gets
 * WarnOnlyConnectionRecoverer.
 */
package com.vellelia.distro.tech.bootsupport.starter.execctl.impl;

import com.vellelia.distro.tech.bootsupport.starter.execctl.impl.recoverers.MySqlStatementTimeoutRecoverer;
import com.vellelia.distro.tech.bootsupport.starter.execctl.impl.recoverers.WarnOnlyConnectionRecoverer;
import com.vellelia.distro.tech.bootsupport.starter.execctl.recovery.IConnectionRecoverer;
import com.vellelia.distro.tech.bootsupport.starter.execctl.recovery.IConnectionRecoveryFactory;

import java.sql.SQLTimeoutException;

public class DefaultConnectionRecoveryFactory implements IConnectionRecoveryFactory {
    @Override
    public IConnectionRecoverer buildRecoverer(int dbType, Exception ex) {
        // dbType 4 is MySQL
        if (ex instanceof SQLTimeoutException && 4 == dbType) {
            // A new recoverer is built on each call; none is cached.
            return new MySqlStatementTimeoutRecoverer();
        }
        // Other database types, and any non-timeout exception on type 4, land here.
        return new WarnOnlyConnectionRecoverer();
    }
}
