// Stand-in for the Yigo platform's MetaEnhance: what solutions register (Enhance.xml of every solution merged):
// ext services, start listeners, schedule jobs and mid processes.
package com.vellelia.yigo.meta.enhance;

import com.vellelia.yigo.meta.base.AbstractMetaObject;

public class MetaEnhance extends AbstractMetaObject {

	private MetaExtService metaExtService = new MetaExtService();

	private MetaExtStartListener startListener = new MetaExtStartListener();

	private MetaExtScheduleJob scheduleJob = new MetaExtScheduleJob();

	private MetaExtMidProcess midProcess = new MetaExtMidProcess();

	public MetaExtService getMetaExtService() {
		return metaExtService;
	}

	public MetaExtStartListener getStartListener() {
		return startListener;
	}

	public MetaExtScheduleJob getScheduleJob() {
		return scheduleJob;
	}

	public MetaExtMidProcess getMidProcess() {
		return midProcess;
	}
}
