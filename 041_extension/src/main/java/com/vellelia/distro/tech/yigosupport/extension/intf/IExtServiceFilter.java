package com.vellelia.distro.tech.yigosupport.extension.intf;

import com.vellelia.yigo.mid.service.IServiceFilter;

/**
 * <p>删除原因: 该类与IServiceFilter行为几乎完全一致, 在无语义不一致情况下, 统一后使用方不用修改</p></br>
 * <p>使用替换方: com.vellelia.yigo.mid.service.IServiceFilter</p>
 */
@Deprecated
public interface IExtServiceFilter extends IServiceFilter {

}
