/*
 * Scheduled job that runs one send pass per trigger, but only when QuartzJobConfig's execute-model
 * flag is true; otherwise each trigger does nothing.
 */
package com.vellelia.distro.prod.datasync.quartzjobs;

import com.vellelia.distro.prod.datasync.QuartzJobConfig;
import com.vellelia.distro.prod.datasync.SpringContextUtil;
import com.vellelia.distro.prod.datasync.common.SendDataUtil;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.schedule.DefaultScheduleJob;

import java.util.Map;

public class QuartzSendData extends DefaultScheduleJob {
	@Override
	public void doJob(DefaultContext context, Map<String, Object> arguments) throws Throwable {
		QuartzJobConfig quartzJobConfig = SpringContextUtil.getQuartzJobConfig();
		if(quartzJobConfig.getExecuteModel()) {
			// Any throwable from sendData propagates out of doJob to the scheduler.
			SendDataUtil.sendData(context);
		}
	}
}
