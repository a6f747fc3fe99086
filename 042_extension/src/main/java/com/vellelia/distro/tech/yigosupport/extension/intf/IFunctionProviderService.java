/*
 * Contract that hands out an IFunctionProvider implementation.
 */
package com.vellelia.distro.tech.yigosupport.extension.intf;

import com.vellelia.yigo.parser.IFunctionProvider;

public interface IFunctionProviderService {

	IFunctionProvider getFunctionProvider();

}
