/*
 * At startup, registers a metadata service named GetWXConfigInfo in the context's meta extension
 * service, with GetWXConfigInfo as its implementation, so it can later be called by that name. Any
 * failure, including a null link in the context chain, is wrapped by WxErrorBuilderUtil and
 * rethrown, so a failed registration ends the init call instead of being ignored.
 */
package com.vellelia.distro.prod.wechat.cp.plugin;

import com.vellelia.distro.prod.wechat.common.util.WxErrorBuilderUtil;
import com.vellelia.distro.prod.wechat.cp.impl.GetWXConfigInfo;
import com.vellelia.distro.tech.bootsupport.starter.api.YigoAdditionalInitiator;
import com.vellelia.yigo.meta.enhance.MetaExtService;
import com.vellelia.yigo.meta.enhance.MetaService;
import com.vellelia.yigo.mid.base.DefaultContext;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetWXConfigInfoPlugin implements YigoAdditionalInitiator {

    private static final Logger logger = LoggerFactory.getLogger(GetWXConfigInfoPlugin.class);

    @Override
    public void init(DefaultContext context) {
        try {
            MetaExtService metaServices = context.getVE().getMetaFactory().getEnhance(null).getMetaExtService();
            MetaService service = new MetaService();
            service.setDescription("获取微信初始化信息");
            // The implementation is stored as a fully qualified class name, so moving or renaming
            // GetWXConfigInfo changes what is registered.
            service.setImpl(GetWXConfigInfo.class.getName());
            service.setName("GetWXConfigInfo");
            metaServices.add(service);
        } catch (Throwable e) {
            ExceptionUtils.rethrow(WxErrorBuilderUtil.builder(e));
        }
    }
}
