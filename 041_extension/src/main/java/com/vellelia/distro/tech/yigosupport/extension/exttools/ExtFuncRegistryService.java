/*
 * Registers formula functions under the prefix "yigo2ext". Its two overrides give the base
 * registry service that prefix and the wrapper classes EncryptExp and MaskExp.
 */
package com.vellelia.distro.tech.yigosupport.extension.exttools;

import com.vellelia.distro.tech.yigosupport.extension.BaseStaticWrapperMidFuncRegistryService;
import com.vellelia.distro.tech.yigosupport.extension.exttools.funs.EncryptExp;
import com.vellelia.distro.tech.yigosupport.extension.exttools.funs.MaskExp;

/**
 * 自定义函数注册服务
 */
public class ExtFuncRegistryService extends BaseStaticWrapperMidFuncRegistryService {
    @Override
    protected String getFormulaPrefix() {
        return "yigo2ext";
    }


    @Override
    protected Class<?>[] getWrappers() {
        return new Class<?>[]{
                EncryptExp.class,
                MaskExp.class
        };
    }
}
