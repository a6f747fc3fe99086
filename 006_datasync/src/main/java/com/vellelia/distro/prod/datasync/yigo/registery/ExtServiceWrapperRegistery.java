/*
 * Implements IExtServiceWrapperService by returning the prefix SYNCDATA together with three
 * wrapper classes: SaveSyncData, SendDataService and AfreshReceiveData.
 */
package com.vellelia.distro.prod.datasync.yigo.registery;

import com.vellelia.distro.prod.datasync.yigo.services.AfreshReceiveData;
import com.vellelia.distro.prod.datasync.yigo.services.SaveSyncData;
import com.vellelia.distro.prod.datasync.yigo.services.SendDataService;
import com.vellelia.distro.tech.yigosupport.extension.base.IExtServiceWrapper;
import com.vellelia.distro.tech.yigosupport.extension.intf.IExtServiceWrapperService;

public class ExtServiceWrapperRegistery implements IExtServiceWrapperService {

	@Override
	public String getServicePrefix() {
		return "SYNCDATA";
	}

	@Override
	public Class<? extends IExtServiceWrapper>[] getWrappers() {
		// A wrapper class that is not listed in this array is not part of what this registry
		// returns for the prefix.
		return new Class[] { SaveSyncData.class, SendDataService.class,AfreshReceiveData.class };
	}
}
