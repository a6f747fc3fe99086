/*
 * Picks a connection recoverer from a database type code and exception.
 */
package com.vellelia.distro.tech.bootsupport.starter.execctl.recovery;

public interface IConnectionRecoveryFactory {
    IConnectionRecoverer buildRecoverer(int dbType, Exception ex);
}
