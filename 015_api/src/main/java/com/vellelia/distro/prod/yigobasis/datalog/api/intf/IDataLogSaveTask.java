package com.vellelia.distro.prod.yigobasis.datalog.api.intf;

import com.vellelia.distro.prod.yigobasis.datalog.api.stuct.BasicDataLog;

/**
 * 数据日志保存任务
 */
public interface IDataLogSaveTask {

    /**
     * 添加保存日志任务
     *
     * @param dataLog 数据日志对象
     */
    public void addTask(BasicDataLog dataLog);

}
