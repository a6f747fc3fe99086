package com.vellelia.distro.tech.yigosupport.extension.base;

import com.vellelia.yigo.mid.file.provider.IAttachmentProvider;

/**
 * <pre>
 * 实现该接口, 可以定制更多的附件选项
 * </pre>
 */
public interface IAttachmentProviderWrapper extends IAttachmentProvider {
    /**
     * 是否是数据库存储
     */
    boolean isDefault();
    /**
	 * 获取短名称
	 */
    String getShortName();
}
