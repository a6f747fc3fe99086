/*
 * Saves the current thread's queued diff records on a background pool. save reads
 * ErpDataLogServiceFilter.threadLocalDatas and, if a list is present, submits one task that saves
 * each record through ErpDataLogServiceProxy. The list object itself is handed to the task and is
 * not cleared here.
 */
package com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support;

import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.filter.ErpDataLogServiceFilter;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.intf.IExternalLogHandler;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.proxy.ErpDataLogServiceProxy;
import com.vellelia.distro.prod.yigobasis.erp.adapter.datalog.support.struc.DataLogDiffVO;
import com.vellelia.yes.common.log.LogSvr;
import com.vellelia.yigo.mid.base.IServiceContext;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 外部实现，异步保存数据日志
 */
public class ErpDataLogSaveLog implements IExternalLogHandler {
	/**
	 * Keeps 2 core threads and up to 64 threads, with idle extras ending after 60 seconds; the
	 * bounded queue holds 8196 waiting tasks.
	 */
	private static final ThreadPoolExecutor threadPoolExecutor =
			new ThreadPoolExecutor(2, 64, 60L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(8196));

	@Override
	public void save(IServiceContext context, Map<String, Object> args) {
		List<DataLogDiffVO> dataLogDiffVOList = ErpDataLogServiceFilter.threadLocalDatas.get();
		if (null != dataLogDiffVOList) {
			asyncSaveDataLog(dataLogDiffVOList);
		}
	}

	private static void asyncSaveDataLog(List<DataLogDiffVO> dataLogDiffVOList) {
		threadPoolExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					for (DataLogDiffVO dataLogDiffVO : dataLogDiffVOList) {
						// 保存日志数据，方式为采用异步措施
						ErpDataLogServiceProxy.getInstance().saveDataDiffLog(dataLogDiffVO);
					}
				} catch (Exception e) {
					// One failed save ends the task, so the remaining records in that list are not
					// saved.
					LogSvr.getInstance().error("datalog save error:" + e.getMessage(), e);
				}
			}
		});
	}
}
