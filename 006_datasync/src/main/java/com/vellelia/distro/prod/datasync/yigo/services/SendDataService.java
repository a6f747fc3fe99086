/*
 * Exposes one static sendData entry point that passes the given context to SendDataUtil.sendData
 * and adds no logic of its own.
 */
package com.vellelia.distro.prod.datasync.yigo.services;

import com.vellelia.distro.prod.datasync.common.SendDataUtil;
import com.vellelia.distro.tech.yigosupport.extension.base.IStaticMethodByNameExtServiceWrapper;
import com.vellelia.yigo.mid.base.DefaultContext;

public class SendDataService implements IStaticMethodByNameExtServiceWrapper {

	public static void sendData(DefaultContext context) throws Throwable {
		SendDataUtil.sendData(context);
	}
}
