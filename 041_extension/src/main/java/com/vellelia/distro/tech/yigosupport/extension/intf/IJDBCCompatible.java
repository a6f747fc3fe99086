package com.vellelia.distro.tech.yigosupport.extension.intf;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * 可获取JDBC连接
 */
public interface IJDBCCompatible {
	/**
	 * 获取YigoDB连接并负责获取事务. 使用Yigo标准事务工具将自动提交/回滚/关闭连接, 使用Connection.close将抛出异常
	 * 
	 * @return YigoDB JDBC连接
	 * @throws SQLException 获取连接失败时
	 */
	Connection getConnection() throws SQLException;
}
