package com.vellelia.distro.prod.yigobasis.datalog.api.intf;

import com.vellelia.yigo.mid.base.DefaultContext;

/**
 * 数据日志数据配置数据初始化
 */
public interface IDataLogPreparer {

    /**
     * 数据日志配置内部准备
     *
     * @param _context_ 上下文对象
     * @param formKey 单据key
     */
    public void prepare(DefaultContext _context_, String formKey);
}
