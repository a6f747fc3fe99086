package com.vellelia.distro.tech.bootsupport.starter.readonly.intf;

import com.vellelia.distro.tech.bootsupport.starter.config.ReadOnlyDbCheckConfig;
import com.vellelia.distro.tech.bootsupport.starter.readonly.struc.DBWatchData;
import com.vellelia.yigo.mid.base.DefaultContext;

/**
 * 数据库只读检查者抽象
 */
public interface IDBWatcher {

    /**
     * 是否支持当前类型数据库
     *
     * @param dbType
     *            数据库类型
     */
    boolean support(int dbType);

    /**
     * 执行数据库只读检查
     *
     * @throws Throwable
     */
    DBWatchData doCheck(DefaultContext ctx, ReadOnlyDbCheckConfig props) throws Throwable;

}
