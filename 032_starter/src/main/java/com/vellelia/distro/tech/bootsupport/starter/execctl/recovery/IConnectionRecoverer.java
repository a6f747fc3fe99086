/*
 * Two hooks, prepare and recover, each acting on a JDBC connection.
 */
package com.vellelia.distro.tech.bootsupport.starter.execctl.recovery;

import java.sql.Connection;

public interface IConnectionRecoverer {

    void prepare(Connection conn);

    void recover(Connection conn);
}
